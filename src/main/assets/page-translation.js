// The page-side half of PageTranslation, called as (script)(action, token, texts).
// "read" returns {texts, limited}: the page's visible texts in document order, trimmed, within
// the caps that PageTranslation checks again; their nodes are kept under the token. "apply"
// writes the translations (null where one failed) into those nodes, keeping each node's
// surrounding white space, and returns how many it wrote. "restore" puts back the originals
// that the token changed.
function (action, token, texts) {
    var MAX_TEXTS = 240, MAX_CHARS = 36000, MAX_TEXT = 4000;
    var SKIPPED = /^(SCRIPT|STYLE|NOSCRIPT|TEXTAREA|TEMPLATE|SELECT|OPTION|IFRAME|OBJECT|CANVAS|SVG|MATH)$/i;
    var jobs = window.__crowWingTranslations || (window.__crowWingTranslations = {});
    if (action === "read") {
        var job = jobs[token] = {nodes: [], originals: []};
        var found = [], chars = 0, limited = false;
        var walker = document.createTreeWalker(document.body || document.documentElement,
            NodeFilter.SHOW_ELEMENT | NodeFilter.SHOW_TEXT, {
                acceptNode: function (node) {
                    if (node.nodeType === Node.ELEMENT_NODE) {
                        return SKIPPED.test(node.nodeName) || node.hidden
                            ? NodeFilter.FILTER_REJECT : NodeFilter.FILTER_SKIP;
                    }
                    return /\S/.test(node.nodeValue) ? NodeFilter.FILTER_ACCEPT : NodeFilter.FILTER_SKIP;
                }
            });
        for (var node = walker.nextNode(); node; node = walker.nextNode()) {
            var text = node.nodeValue.trim();
            if (found.length === MAX_TEXTS || chars + text.length > MAX_CHARS) {
                limited = true;
                break;
            }
            if (text.length > MAX_TEXT) {
                limited = true;
                continue;
            }
            chars += text.length;
            found.push(text);
            job.nodes.push(node);
        }
        return {texts: found, limited: limited};
    }
    var known = jobs[token];
    if (action === "apply") {
        var applied = 0;
        for (var index = 0; known && texts && index < known.nodes.length; index++) {
            if (typeof texts[index] !== "string") continue;
            var target = known.nodes[index], value = target.nodeValue;
            if (known.originals[index] === undefined) known.originals[index] = value;
            var around = /^(\s*)[\s\S]*?(\s*)$/.exec(value);
            target.nodeValue = around[1] + texts[index] + around[2];
            applied++;
        }
        return applied;
    }
    if (action === "restore" && known) {
        for (var at = 0; at < known.nodes.length; at++) {
            if (known.originals[at] !== undefined) known.nodes[at].nodeValue = known.originals[at];
        }
        delete jobs[token];
    }
    return null;
}
