/* Stand-in for the ExoPlayer library (stubs/): the HLS playlist parser. */
package com.google.android.exoplayer.hls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A playlist with EXT-X-STREAM-INF entries is a master playlist (variants, plus EXT-X-MEDIA
 * renditions of TYPE AUDIO and SUBTITLES); any other is a media playlist of EXTINF segments. A
 * text that does not start with #EXTM3U, or a bad number, fails with an IOException.
 */
public class HlsPlaylistParser {
    private static final String HEADER = "#EXTM3U";
    private static final String STREAM_INF = "#EXT-X-STREAM-INF:";
    private static final String MEDIA = "#EXT-X-MEDIA:";
    private static final String INF = "#EXTINF:";
    private static final String ENDLIST = "#EXT-X-ENDLIST";
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(?:\"([^\"]*)\"|([^,]*))");

    public HlsPlaylist parse(String uri, InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null || !line.replace("\uFEFF", "").trim().equals(HEADER)) {
            throw new IOException("Not an HLS playlist: " + uri);
        }
        List<HlsMasterPlaylist.Variant> variants = new ArrayList<HlsMasterPlaylist.Variant>();
        List<HlsMasterPlaylist.Rendition> audios = new ArrayList<HlsMasterPlaylist.Rendition>();
        List<HlsMasterPlaylist.Rendition> subtitles = new ArrayList<HlsMasterPlaylist.Rendition>();
        List<HlsMediaPlaylist.Segment> segments = new ArrayList<HlsMediaPlaylist.Segment>();
        boolean ended = false;
        Map<String, String> streamInf = null;
        long segmentMs = -1;
        try {
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                } else if (line.startsWith(STREAM_INF)) {
                    streamInf = attributes(line.substring(STREAM_INF.length()));
                } else if (line.startsWith(MEDIA)) {
                    Map<String, String> media = attributes(line.substring(MEDIA.length()));
                    HlsMasterPlaylist.Rendition rendition =
                            new HlsMasterPlaylist.Rendition(media.get("NAME"), media.get("URI"));
                    if ("AUDIO".equals(media.get("TYPE"))) {
                        audios.add(rendition);
                    } else if ("SUBTITLES".equals(media.get("TYPE"))) {
                        subtitles.add(rendition);
                    }
                } else if (line.startsWith(INF)) {
                    String seconds = line.substring(INF.length()).split(",", 2)[0].trim();
                    segmentMs = Math.round(Double.parseDouble(seconds) * 1000);
                } else if (line.equals(ENDLIST)) {
                    ended = true;
                } else if (!line.startsWith("#")) {
                    if (streamInf != null) {
                        String bandwidth = streamInf.get("BANDWIDTH");
                        variants.add(new HlsMasterPlaylist.Variant(line,
                                bandwidth == null ? 0 : Integer.parseInt(bandwidth)));
                    } else if (segmentMs >= 0) {
                        segments.add(new HlsMediaPlaylist.Segment(line, segmentMs));
                    }
                    streamInf = null;
                    segmentMs = -1;
                }
            }
        } catch (NumberFormatException e) {
            throw new IOException("Bad number in HLS playlist " + uri + ": " + e.getMessage(), e);
        }
        if (!variants.isEmpty()) {
            return new HlsMasterPlaylist(uri, variants, audios, subtitles);
        }
        return new HlsMediaPlaylist(uri, segments, !ended);
    }

    private static Map<String, String> attributes(String list) {
        Map<String, String> attributes = new HashMap<String, String>();
        Matcher matcher = ATTRIBUTE.matcher(list);
        while (matcher.find()) {
            attributes.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        return attributes;
    }
}
