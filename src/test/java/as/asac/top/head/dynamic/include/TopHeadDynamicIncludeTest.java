/*
 * Checks the head tags that TopHeadDynamicInclude writes by rendering it through PortalStandIn
 * against the page described in stubs/news.properties, with each test overriding a few of its
 * properties. _render reloads the file on each call, applies the overrides in order, and returns
 * the registered keys, one per line, followed by the head output. A result equal to _KEY therefore
 * means the module registered its key but wrote nothing.
 */
package as.asac.top.head.dynamic.include;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.liferay.portal.kernel.util.StringUtil;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.Test;

import portal.PortalStandIn;

public class TopHeadDynamicIncludeTest {

    @Test
    public void testRegistration() throws Exception {
        // The key must be followed directly by a meta tag, so the module registers only this key
        // and, for the default page, writes its tags straight after it.
        assertTrue(_render().startsWith(_KEY + "<meta"));
        // The component descriptor on the classpath must mark the component immediate and provide
        // DynamicInclude; the match depends on its exact whitespace and attribute order.
        assertTrue(StringUtil.read(getClass().getClassLoader(), "OSGI-INF/" + TopHeadDynamicInclude.class.getName() + ".xml")
                .contains("immediate=\"true\">\n  <service>\n    <provide interface=\"com.liferay.portal.kernel.servlet.taglib.DynamicInclude\"/>"));
    }

    @Test
    public void testOpenGraph() throws Exception {
        // An empty asset.className makes the stub leave out the asset entry, so the values come
        // from the layout, and the Facebook crawler agent selects Open Graph tags alone.
        String head = _render("userAgent", "FacebookExternalHit/1.1", "asset.className", "");

        assertTrue(head.contains("og:type' content='article'") && head.contains("og:title' content='News'"));
        assertTrue(head.contains("og:url' content='http://localhost:8080/web/guest/news'"));
        assertTrue(head.contains("og:description' content='Latest news'"));
        assertTrue(head.contains("og:image' content='http://localhost:8080/documents/20121/0/banner.png'"));
        assertFalse(head.contains("twitter:"));
    }

    @Test
    public void testTwitterCards() throws Exception {
        // The Twitterbot agent selects Twitter card tags alone.
        String head = _render("userAgent", "Twitterbot/1.0", "asset.className", "");

        assertTrue(head.contains("twitter:card' content='summary_large_image'"));
        assertTrue(head.contains("twitter:title' content='News'") && head.contains("twitter:description' content='Latest news'"));
        assertTrue(head.contains("twitter:image' content='http://localhost:8080/documents/20121/0/banner.png'"));
        assertFalse(head.contains("og:"));
    }

    @Test
    public void testAssetPage() throws Exception {
        // The default properties describe an asset page, so URL, title, description and image come
        // from the asset and its article rather than the layout.
        String head = _render();

        assertTrue(head.contains("og:url' content='http://localhost:8080/web/guest/-/spring-news'"));
        assertTrue(head.contains("og:title' content='Spring is here'"));
        assertTrue(head.contains("og:description' content='Warm days &amp; long evenings'"));
        assertTrue(head.contains("og:image' content='http://localhost:8080/image/journal/article?img_id=7'"));
        // An empty article image URL makes the stub's article return null, which must drop the
        // image tag.
        assertFalse(_render("article.42.imageURL", "").contains("og:image"));
    }

    @Test
    public void testDebugMode() throws Exception {
        List<String> messages = new ArrayList<>();
        Logger logger = Logger.getLogger(TopHeadDynamicInclude.class.getName());

        // ArrayList.add returns true, so the filter records each message and still lets the record
        // be logged.
        logger.setFilter(logRecord -> messages.add(logRecord.getMessage()));

        // With debug on, an ordinary browser agent gets both tag sets, and the module logs at
        // FINE.
        String head = _render("userAgent", "Mozilla/5.0", "debug", "true");

        // The filter is cleared before the assertions so a failed one leaves no filter on the
        // shared logger for later tests.
        logger.setFilter(null);
        assertTrue(head.contains("og:title") && head.contains("twitter:title"));
        assertTrue(messages.contains("url: http://localhost:8080/web/guest/-/spring-news"));
    }

    @Test
    public void testGate() throws Exception {
        // Each case yields only the key: a browser without debug, a private layout, a control
        // panel layout, and an empty friendly URL, for which the stub's Portal throws
        // NoSuchLayoutException.
        assertEquals(_KEY, _render("userAgent", "Mozilla/5.0"));
        assertEquals(_KEY, _render("layout.private", "true"));
        assertEquals(_KEY, _render("layout.type", "control_panel"));
        assertEquals(_KEY, _render("friendlyURL", ""));
    }

    @Test
    public void testEmptyValuesSkipTheirTags() throws Exception {
        // Debug turns on both tag sets, so this checks that the empty layout description and image
        // drop the Open Graph and Twitter description and image tags.
        String head = _render("debug", "true", "layout.description", "", "layout.image", "", "asset.className", "");

        assertFalse(head.contains("description'") || head.contains(":image'"));
    }

    @Test
    public void testValuesAreEscaped() throws Exception {
        // The quote and angle brackets come back as the stub's escapeAttribute renders them.
        assertTrue(_render("asset.title", "Tom's <news>").contains("'Tom&#39;s &lt;news&gt;'"));
    }

    @Test
    public void testAssetWithoutArticleHasNoImage() throws Exception {
        // Another asset class, or a classPK with no article.N.imageURL property, which makes the
        // stub throw NoSuchArticleException, must both give no image tag.
        assertFalse(_render("asset.className", "com.liferay.blogs.model.BlogsEntry").contains("og:image"));
        assertFalse(_render("asset.classPK", "43").contains("og:image"));
    }

    private String _render(String... keysAndValues) throws Exception {
        Properties properties = new Properties();

        // The relative path is resolved against the working directory, so the tests must run from
        // the project root.
        try (Reader reader = new FileReader("stubs/news.properties")) {
            properties.load(reader);
        }

        // Arguments come in key/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }

        return PortalStandIn.render(properties);
    }

    /**
     * render joins the registered keys and then appends a line break before the output, hence the
     * trailing newline.
     */
    private static final String _KEY = "/html/common/themes/top_head.jsp#pre\n";

}
