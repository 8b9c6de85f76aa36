package tv.evtaro.host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A plain stand-in for the device's native teletext decoder (libevtaro_teletext, which decodes the
 * teletext of the stream the box's player plays), which the host has not: it loads nothing and
 * answers the page numbers and pages of the HTML files in stubs/data/teletext, one a page, each
 * named by its number.
 */
@Implements(className = "tv.evtaro.android.VideoViewPro$TeletextDecoder")
public class ShadowTeletextDecoder {
    static final File PAGES = new File(System.getProperty("stubs.dir", "stubs"), "data/teletext");

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int[] getPageList() {
        return Arrays.stream(PAGES.list()).mapToInt(name -> Integer.parseInt(name.replace(".html", ""))).sorted().toArray();
    }

    @Implementation
    protected static String getPageContent(int page_number) throws IOException {
        File page = new File(PAGES, page_number + ".html");
        return page.exists() ? Files.readString(page.toPath()) : null;
    }
}
