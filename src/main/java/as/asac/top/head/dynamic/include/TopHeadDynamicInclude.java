/*
 * Emits Open Graph and Twitter card meta tags into the theme head for public, non-control-panel
 * pages, but only when the lowercased User-Agent contains one of a fixed set of crawler
 * substrings, or for every request while debug logging is on. register hooks the include into the
 * pre point of top_head.jsp, and include then reads the theme display, layout and optional layout
 * asset entry from request attributes. The page name, description and type-settings image give
 * default values. An asset entry, when present, overrides them with its title, plain-text summary,
 * the image from _getThumbnailPath and the current URL without its query.
 */
package as.asac.top.head.dynamic.include;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.servlet.taglib.DynamicInclude;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.osgi.service.component.annotations.Component;

/**
 * Add meta headers of Open Graph Protocol to pages shown by social network user agents (crawlers).
 * 
 */
@Component(
        immediate = true, 
        service = DynamicInclude.class
)
public class TopHeadDynamicInclude implements DynamicInclude {

    /**
     * A PortalException raised inside the try block is logged and not rethrown, so the page still
     * renders.
     */
    @Override
    public void include(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String key)
            throws IOException {

        PrintWriter printWriter = httpServletResponse.getWriter();

        // The theme display must be present, since getLocale is called on it without a null check.
        ThemeDisplay themeDisplay = (ThemeDisplay) httpServletRequest.getAttribute(WebKeys.THEME_DISPLAY);
        Layout layout = (Layout) httpServletRequest.getAttribute(WebKeys.LAYOUT);
        Locale locale = themeDisplay.getLocale();

        // User agents of social networks that receive the meta headers
        String[] userAgents = {};
        // Both groups are joined for the first gate, and each group is tested again later, so
        // Facebook and WhatsApp agents get only og tags and Twitter agents get only twitter tags.
        String[] userAgentsOpenGraph = {"facebook", "facebot", "whatsapp"};
        String[] userAgentsCards = {"twitter", "twitterbot"};
        userAgents = ArrayUtil.append(userAgents, userAgentsOpenGraph);
        userAgents = ArrayUtil.append(userAgents, userAgentsCards);

        // Lowercasing makes the substring match case-insensitive against the lowercase lists; for
        // example "facebookexternalhit/1.1" matches "facebook".
        String userAgent = StringUtil.lowerCase(httpServletRequest.getHeader("User-Agent"));
        _log.debug("userAgent: " + userAgent);

        // With debug enabled, the agent test is bypassed so the tags can be inspected from any
        // browser. The layout null test comes before the other layout calls, so they never run on
        // null.
        if ((StringUtils.indexOfAny(userAgent, userAgents) > -1 || _log.isDebugEnabled()) && 
                Validator.isNotNull(layout) && !layout.isTypeControlPanel() && layout.isPublicLayout()) {
            try {

                String title = layout.getName(locale);
                // Using an empty string instead of null lets the later isNotNull checks drop the
                // description tags.
                String description = Validator.isNotNull(layout.getDescription(locale))?
                        layout.getDescription(locale):"";
                String image = "";
                String url = PortalUtil.getLayoutFullURL(layout, themeDisplay);

                // Using image specified for layout (site) 
                if (Validator.isNotNull(layout.getTypeSettingsProperty("image"))) {
                    image = themeDisplay.getURLPortal() + "/documents/" + themeDisplay.getScopeGroupId() + "/" + 
                            layout.getTypeSettingsProperty("image");
                }
                if (_log.isDebugEnabled()) {
                    _log.debug("title: " + title);
                    _log.debug("description: " + description);
                    _log.debug("image: " + image);
                }

                // When the request carries an asset entry, its values replace every layout-derived
                // value below.
                AssetEntry assetEntry = (AssetEntry) httpServletRequest.getAttribute(WebKeys.LAYOUT_ASSET_ENTRY);

                // Using asset summary and thumbnail instead (if any)
                if (Validator.isNotNull(assetEntry)) {
                    title = assetEntry.getTitle(locale);
                    // The summary may hold HTML, so extractText strips the markup before it goes
                    // into an attribute.
                    description = Validator.isNotNull(assetEntry.getSummary(locale))?
                            HtmlUtil.extractText(assetEntry.getSummary(locale)):"";

                    // This overwrites the layout image even when the result is empty, so a
                    // non-journal asset gets no image tag even if its layout had one.
                    image = _getThumbnailPath(assetEntry, themeDisplay);                    
                    url = themeDisplay.getURLPortal() + themeDisplay.getURLCurrent();
                    if(url.indexOf("?") > -1) {
                        url = StringUtil.extractFirst(url, "?");

                    }

                    if (_log.isDebugEnabled()) {
                        _log.debug("assetEntry: " + assetEntry);
                        _log.debug("title: " + title);
                        _log.debug("description: " + description);
                        _log.debug("image: " + image);
                        _log.debug("url: " + url);
                    }
                }

                if (StringUtils.indexOfAny(userAgent, userAgentsOpenGraph) > -1 || _log.isDebugEnabled()) {
                    // The senna attribute lets Senna remove these tags on the next single-page
                    // navigation, so they do not pile up.
                    printWriter.println("<meta property='og:type' content='article' data-senna-track='temporary' />");
                    // Each value is escaped because it is placed inside a single-quoted attribute
                    // and may hold user-entered text.
                    printWriter.println("<meta property='og:url' content='" + HtmlUtil.escapeAttribute(url) + "' data-senna-track='temporary' />");
                    printWriter.println("<meta property='og:title' content='" + HtmlUtil.escapeAttribute(title) + "' data-senna-track='temporary' />");
                    if (Validator.isNotNull(description)) {
                        printWriter.println("<meta property='og:description' content='" + HtmlUtil.escapeAttribute(description) + "' data-senna-track='temporary' />");
                    }
                    if (Validator.isNotNull(image)) {
                        printWriter.println("<meta property='og:image' content='" + HtmlUtil.escapeAttribute(image) + "' data-senna-track='temporary' />");
                    }

                }

                if (StringUtils.indexOfAny(userAgent, userAgentsCards) > -1 || _log.isDebugEnabled()) {
                    // The card type asks Twitter for the large-image layout, which uses
                    // twitter:image when it is printed.
                    printWriter.println("<meta property='twitter:card' content='summary_large_image' data-senna-track='temporary' />");
                    printWriter.println("<meta property='twitter:title' content='" + HtmlUtil.escapeAttribute(title) + "' data-senna-track='temporary' />");
                    if (Validator.isNotNull(description)) {
                        printWriter.println("<meta property='twitter:description' content='" + HtmlUtil.escapeAttribute(description) + "' data-senna-track='temporary' />");
                    }
                    if (Validator.isNotNull(image)) {
                        printWriter.println("<meta property='twitter:image' content='" + HtmlUtil.escapeAttribute(image) + "' data-senna-track='temporary' />");
                    }
                }

            } catch (PortalException e) {
                _log.error(e);
            }
        }
    }

    @Override
    public void register(DynamicIncludeRegistry dynamicIncludeRegistry) {
        // The pre key runs this before the JSP body, so the tags land near the top of the head.
        dynamicIncludeRegistry.register("/html/common/themes/top_head.jsp#pre");
    }

    /**
     * Returns an empty string for non-journal assets, when no article or image is found, or on any failure.
     * An empty image means no image tag is printed.
     */
    private String _getThumbnailPath(AssetEntry assetEntry, ThemeDisplay themeDisplay) {
        String image = "";

        try {

            // Only journal articles have an image lookup here; every other class name keeps the
            // empty string.
            if (Objects.equals(assetEntry.getClassName(), JournalArticle.class.getName())) {
                // The article is looked up by the asset's classPK, and its latest version supplies
                // the image.
                JournalArticle journalArticle = JournalArticleLocalServiceUtil.getLatestArticle(assetEntry.getClassPK());

                if (Validator.isNotNull(journalArticle)) {
                    String articleImageURL = journalArticle.getArticleImageURL(themeDisplay);

                    if (Validator.isNotNull(articleImageURL)) {
                        // The portal URL is prefixed, as with the layout image, so the tag holds a
                        // full URL.
                        image = themeDisplay.getURLPortal() + articleImageURL;
                    }
                }
            }
        }
        catch(Exception e) {
            // No thumbnail available; an empty path is returned
        }

        return image;
    }

    /**
     * The logger is shared by all requests, and its debug level changes both the output and the
     * agent gate.
     */
    private static final Log _log = LogFactoryUtil.getLog(TopHeadDynamicInclude.class);

}
