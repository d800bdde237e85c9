/*
 * Checks that DownloadService.formatFileName keeps letters, digits, CJK text, CJK brackets, dots,
 * dashes and underscores and drops slashes, colons, spaces and wildcards, so ../etc/passwd loses
 * its slashes and a name made only of dropped characters becomes empty.
 */
package top.fenrivel.qbmusic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import top.fenrivel.qbmusic.service.DownloadService;

public class DownloadServiceTest {

    @Test
    public void formatFileNameKeepsOnlyNameCharacters() {
        assertEquals("ACDC现场Live.mp3", DownloadService.formatFileName("AC/DC:现场 Live.mp3"));
        assertEquals("《晴天》【钢琴】-1_2.mp3", DownloadService.formatFileName("《晴天》【钢琴】-1_2.mp3"));
        assertEquals("..etcpasswd", DownloadService.formatFileName("../etc/passwd"));
        assertEquals("", DownloadService.formatFileName("/// ?*"));
    }
}
