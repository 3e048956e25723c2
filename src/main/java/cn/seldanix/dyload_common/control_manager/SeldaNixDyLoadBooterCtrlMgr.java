package cn.seldanix.dyload_common.control_manager;

public class SeldaNixDyLoadBooterCtrlMgr
{
    /**
     * The processor of the booter that started this app. This app starts by itself, with no
     * booter, so there is none and the callers take their own fallbacks.
     */
    public static ControlManagerProcessor getProcessor()
    {
        return null;
    }
}
