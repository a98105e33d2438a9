/**
 * A stand-in for the Liferay portal, which can't run here: it renders the module in the head of
 * a page described by a properties file. Liferay's interfaces are proxies.
 */
package portal;

import as.asac.top.head.dynamic.include.TopHeadDynamicInclude;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.journal.exception.NoSuchArticleException;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.exception.NoSuchLayoutException;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.service.GroupLocalService;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.Html;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.FileReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class PortalStandIn {

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();

        try (Reader reader = new FileReader(args[0])) {
            properties.load(reader);
        }

        System.out.print(render(properties));
    }

    /**
     * Returns the keys that the module registered, a line each, then what it wrote in the head.
     */
    public static String render(Properties properties) throws Exception {
        TopHeadDynamicInclude topHeadDynamicInclude = new TopHeadDynamicInclude();
        List<String> keys = new ArrayList<>();

        topHeadDynamicInclude.register(keys::add);

        // The default log factory maps debug to java.util.logging's FINE
        Logger.getLogger(TopHeadDynamicInclude.class.getName()).setLevel(
                GetterUtil.getBoolean(properties.getProperty("debug")) ? Level.FINE : Level.INFO);

        // The portal's logging.properties, read by the log factory, removes the root's handler
        Logger rootLogger = Logger.getLogger("");

        if (rootLogger.getHandlers().length == 0) {
            Handler handler = new ConsoleHandler();

            handler.setLevel(Level.ALL);
            rootLogger.addHandler(handler);
        }

        // Every Html method other than escapeAttribute strips tags and unescapes entities here, so
        // a call to escape does the reverse of what Liferay's Html.escape does.
        new HtmlUtil().setHtml(_proxy(Html.class, (proxy, method, arguments) -> {
            String text = (String) arguments[0];

            if (method.getName().equals("escapeAttribute")) {
                return StringEscapeUtils.escapeHtml(text).replace("'", "&#39;");
            }

            return StringEscapeUtils.unescapeHtml(text.replaceAll("<[^>]*>", ""));
        }));
        // Every Portal method answers with the portal URL plus the layout's friendly URL, throwing
        // on an empty one, whatever the method; Liferay's Portal methods each do their own work.
        new PortalUtil().setPortal(_proxy(Portal.class, (proxy, method, arguments) -> {
            String friendlyURL = ((Layout) arguments[0]).getFriendlyURL();

            if (Validator.isNull(friendlyURL)) {
                throw new NoSuchLayoutException("No friendly URL");
            }

            return ((ThemeDisplay) arguments[1]).getURLPortal() + friendlyURL;
        }));
        _setService(JournalArticleLocalServiceUtil.class, _proxy(JournalArticleLocalService.class,
                (proxy, method, arguments) -> {
                    String imageURL = properties.getProperty("article." + arguments[0] + ".imageURL");

                    if (imageURL == null) {
                        throw new NoSuchArticleException("No article " + arguments[0]);
                    }

                    return _proxy(JournalArticle.class, (article, articleMethod, articleArguments) -> imageURL.isEmpty() ? null : imageURL);
                }));
        // Every GroupLocalService call returns null here, whereas Liferay's service looks groups
        // up.
        _setService(GroupLocalServiceUtil.class, _proxy(GroupLocalService.class, (proxy, method, arguments) -> null));

        ThemeDisplay themeDisplay = new ThemeDisplay();

        themeDisplay.setLocale(Locale.US);
        themeDisplay.setURLPortal(properties.getProperty("portalURL"));
        themeDisplay.setURLCurrent(properties.getProperty("currentURL"));
        themeDisplay.setScopeGroupId(GetterUtil.getLong(properties.getProperty("groupId")));

        Map<String, Object> attributes = new HashMap<>();

        attributes.put(WebKeys.THEME_DISPLAY, themeDisplay);
        attributes.put(WebKeys.LAYOUT, _proxy(Layout.class, (proxy, method, arguments) -> {
            switch (method.getName()) {
                case "getName":
                    return properties.getProperty("layout.name");
                case "getDescription":
                    return properties.getProperty("layout.description");
                case "getTypeSettingsProperty":
                    return properties.getProperty("layout." + arguments[0]);
                case "getFriendlyURL":
                    return properties.getProperty("friendlyURL");
                case "isPublicLayout":
                    return !GetterUtil.getBoolean(properties.getProperty("layout.private"));
                // Any other Layout method returns a Boolean for control_panel, unlike Liferay's
                // Layout, whose methods return their own values.
                default:
                    return "control_panel".equals(properties.getProperty("layout.type"));
            }
        }));

        if (Validator.isNotNull(properties.getProperty("asset.className"))) {
            attributes.put(WebKeys.LAYOUT_ASSET_ENTRY, _proxy(AssetEntry.class, (proxy, method, arguments) -> {
                if (method.getName().equals("getClassPK")) {
                    return GetterUtil.getLong(properties.getProperty("asset.classPK"));
                }

                return properties.getProperty("asset." + StringUtils.uncapitalize(method.getName().substring(3)));
            }));
        }

        HttpServletRequest httpServletRequest = _proxy(HttpServletRequest.class, (proxy, method, arguments) ->
                method.getName().equals("getHeader") ? properties.getProperty("userAgent") : attributes.get(arguments[0]));
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        HttpServletResponse httpServletResponse = _proxy(HttpServletResponse.class,
                (proxy, method, arguments) -> printWriter);
        String key = "/html/common/themes/top_head.jsp#pre";

        if (keys.contains(key)) {
            topHeadDynamicInclude.include(httpServletRequest, httpServletResponse, key);
        }

        printWriter.flush();

        return String.join("\n", keys) + "\n" + stringWriter;
    }

    private static <T> T _proxy(Class<T> clazz, InvocationHandler invocationHandler) {
        return clazz.cast(Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] {clazz},
                (proxy, method, arguments) -> method.getName().equals("toString") ? clazz.getSimpleName() :
                        invocationHandler.invoke(proxy, method, arguments)));
    }

    private static void _setService(Class<?> clazz, Object service) throws Exception {
        Field field = clazz.getDeclaredField("_service");

        field.setAccessible(true);
        field.set(null, service);
    }

}
