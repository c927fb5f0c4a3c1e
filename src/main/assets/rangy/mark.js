/*
 * The page side of the reader's highlights: R3WebView runs this in every page it shows, then calls
 * window.bridge. A mark's range is kept as "start-end", character offsets into the text of the
 * article (#content in the text mode, else the body), so that it can be drawn again on a fresh
 * page. Messages go to jsToNativeLine.postMessage as JSON strings.
 */
window.bridge = window.bridge || (function () {
    var MARK = 'r3-mark', NOTE = 'r3-note';

    function root() {
        return document.getElementById('content') || document.body;
    }

    function post(message) {
        if (window.jsToNativeLine) jsToNativeLine.postMessage(JSON.stringify(message));
    }

    function textNodes() {
        var walker = document.createTreeWalker(root(), NodeFilter.SHOW_TEXT, null), nodes = [], node;
        while ((node = walker.nextNode())) nodes.push(node);
        return nodes;
    }

    /** The offset of (container, offset) in the article's text. */
    function offsetOf(container, offset) {
        var range = document.createRange();
        range.selectNodeContents(root());
        range.setEnd(container, offset);
        return range.toString().length;
    }

    function serialize(range) {
        return offsetOf(range.startContainer, range.startOffset) + '-' + offsetOf(range.endContainer, range.endOffset);
    }

    /** Wraps the text from start to end (offsets) in spans of mark mid. */
    function draw(start, end, mid, isNote) {
        var at = 0, spans = [];
        textNodes().forEach(function (node) {
            var from = Math.max(start - at, 0), to = Math.min(end - at, node.length);
            at += node.length;
            if (from >= to || node.parentNode.tagName === 'SCRIPT' || node.parentNode.tagName === 'STYLE') return;
            if (to < node.length) node.splitText(to);
            if (from > 0) node = node.splitText(from);
            var span = document.createElement('span');
            span.className = MARK + (isNote ? ' ' + NOTE : '');
            span.setAttribute('data-mid', mid);
            node.parentNode.insertBefore(span, node);
            span.appendChild(node);
            spans.push(span);
        });
        return spans;
    }

    function spansOf(mid) {
        return Array.prototype.slice.call(root().querySelectorAll('span.' + MARK + '[data-mid="' + mid + '"]'));
    }

    function unwrap(spans) {
        spans.forEach(function (span) {
            var parent = span.parentNode;
            while (span.firstChild) parent.insertBefore(span.firstChild, span);
            parent.removeChild(span);
            parent.normalize();
        });
    }

    var lastMid = 0;

    function newMid() {
        lastMid = Math.max(Date.now(), lastMid + 1);
        return lastMid;
    }

    var style = document.createElement('style');
    style.textContent = '.' + MARK + '{background:#fff176}.' + NOTE + '{background:#c5cae9;border-bottom:2px solid #3f51b5}';
    (document.head || document.documentElement).appendChild(style);

    document.addEventListener('click', function (event) {
        var span = event.target.closest ? event.target.closest('span.' + MARK) : null;
        if (!span) {
            post({action: 'tap'});
            return;
        }
        var mid = span.getAttribute('data-mid'), spans = spansOf(mid), range = document.createRange();
        range.setStartBefore(spans[0]);
        range.setEndAfter(spans[spans.length - 1]);
        var rect = range.getBoundingClientRect();
        post({
            action: span.classList.contains(NOTE) ? 'click_note' : 'click_mark', mid: Number(mid),
            content: range.toString(), left: rect.left, top: rect.top, right: rect.right, bottom: rect.bottom
        });
    });

    return {
        getSelectionText: function () {
            return window.getSelection().toString();
        },
        clearSelection: function () {
            window.getSelection().removeAllRanges();
        },
        mark: {
            /** Highlights the selection as a new mark and tells the app. */
            operator: function (isNote) {
                var selection = window.getSelection();
                if (!selection.rangeCount || selection.isCollapsed) return;
                var range = selection.getRangeAt(0), content = range.toString(), mark = serialize(range);
                var offsets = mark.split('-'), mid = newMid(), type = isNote ? 'note' : 'mark';
                draw(Number(offsets[0]), Number(offsets[1]), mid, isNote);
                selection.removeAllRanges();
                post({action: type, type: type, mid: mid, mark: mark, content: content});
            },
            /** Shows mark mid as a note or as a plain highlight. */
            operatorExist: function (isNote, mid) {
                spansOf(mid).forEach(function (span) {
                    span.classList.toggle(NOTE, !!isNote);
                });
            },
            clear: function (mid) {
                unwrap(spansOf(mid));
            },
            removeAllHighlights: function () {
                unwrap(Array.prototype.slice.call(root().querySelectorAll('span.' + MARK)));
            },
            scrollByMid: function (mid) {
                var spans = spansOf(mid);
                if (spans.length) spans[0].scrollIntoView({block: 'center'});
            },
            /** Draws the marks of a JSON array of {mid, range, content, note}; drawn ones stay. */
            decode: function (marks) {
                JSON.parse(marks).forEach(function (mark) {
                    var offsets = String(mark.range).split('-');
                    if (spansOf(mark.mid).length || offsets.length !== 2) return;
                    draw(Number(offsets[0]), Number(offsets[1]), mark.mid, !!mark.note);
                    lastMid = Math.max(lastMid, Number(mark.mid));
                });
            }
        }
    };
})();
