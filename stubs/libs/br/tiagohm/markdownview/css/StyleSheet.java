// Stand-in for MarkdownView's StyleSheet (not served): CSS rules added to the rendered page.
package br.tiagohm.markdownview.css;

public abstract class StyleSheet {

    private final StringBuilder css = new StringBuilder();

    protected void addRule(String selector, String... declarations) {
        css.append(selector).append(" {");
        for (String declaration : declarations) {
            css.append(declaration).append(';');
        }
        css.append("}\n");
    }

    /** The rules as CSS text. */
    public String toCss() {
        return css.toString();
    }
}
