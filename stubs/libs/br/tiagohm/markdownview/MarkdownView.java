// Stand-in for MarkdownView (not served): a WebView showing Markdown rendered by commonmark.
package br.tiagohm.markdownview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import br.tiagohm.markdownview.css.StyleSheet;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders with the CSS of the added style sheets.
 */
public class MarkdownView extends WebView {

    private final List<StyleSheet> styleSheets = new ArrayList<>();

    public MarkdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addStyleSheet(StyleSheet styleSheet) {
        styleSheets.add(styleSheet);
    }

    public void loadMarkdown(String text) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><style>\n");
        for (StyleSheet styleSheet : styleSheets) {
            html.append(styleSheet.toCss());
        }
        // Plain CommonMark without extensions, so tables and other syntax the library's renderer
        // supports stay plain text here.
        html.append("</style></head><body>\n")
                .append(HtmlRenderer.builder().build().render(Parser.builder().build().parse(text)))
                .append("</body></html>");
        loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
    }
}
