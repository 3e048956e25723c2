// The germination script: run on the home page of a seed build, so the page knows it is one.
window.seldanixSeed = true;
