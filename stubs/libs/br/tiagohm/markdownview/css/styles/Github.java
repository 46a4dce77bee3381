// Stand-in for MarkdownView's Github style (not served): a few plain rules in its look.
package br.tiagohm.markdownview.css.styles;

import br.tiagohm.markdownview.css.StyleSheet;

public class Github extends StyleSheet {

    public Github() {
        addRule("body", "font-family: -apple-system, Helvetica, Arial, sans-serif", "font-size: 16px",
                "line-height: 1.5", "color: #24292e", "padding: 8px", "word-wrap: break-word");
        addRule("h1, h2", "border-bottom: 1px solid #eaecef", "padding-bottom: .3em");
        addRule("a", "color: #0366d6", "text-decoration: none");
        addRule("img", "max-width: 100%");
        addRule("code, pre", "background-color: #f6f8fa", "border-radius: 3px", "font-family: monospace");
        addRule("pre", "padding: 16px", "overflow: auto");
        addRule("blockquote", "color: #6a737d", "border-left: .25em solid #dfe2e5", "margin: 0", "padding: 0 1em");
    }
}
