/*
 * Patches a few downloaded JavaScript bundles so they call into a `window.__wvRooms` helper
 * whenever the page defines one. `apply` picks one of four patch sets from the request path and a
 * few marker substrings that must be in the bundle. It then hands the text to `adapt`, which edits
 * all or nothing. If nothing changed, `apply` returns the original byte array, so callers can pass
 * every response through it.
 */
package local.test.fiftyone.webview;

import java.nio.charset.StandardCharsets;

final class RoomAdapter {
    private RoomAdapter() {}

    /**
     * Replacements come in pairs: even indexes are search strings and the following odd index is
     * the replacement. Every search string must appear exactly once before anything is replaced.
     * If one is missing or appears twice, the input is returned untouched, and callers detect that
     * by comparing references. This keeps a bundle from being left half-patched when its minified
     * text differs.
     */
    private static String adapt(String s, String... replacements) {
        for (int i = 0; i < replacements.length; i += 2) {
            int first = s.indexOf(replacements[i]);
            // A search string found at two places has different first and last indexes, so the
            // whole patch set is abandoned.
            if (first < 0 || first != s.lastIndexOf(replacements[i])) return s;
        }
        for (int i = 0; i < replacements.length; i += 2) {
            s = s.replace(replacements[i], replacements[i + 1]);
        }
        return s;
    }

    static byte[] apply(String path, byte[] body) {
        // Only JavaScript files under one of the four path patterns and no larger than 180000
        // bytes are considered; anything else is returned as is without decoding.
        if (!path.endsWith(".js") || body.length > 180000
                || !(path.contains("/LiveView-") || path.contains("/LiveRoom-")
                || path.contains("/liveRelay-") || path.contains("/relay-live-"))) return body;
        String old = new String(body, StandardCharsets.UTF_8);
        // Patched output always contains `__wvRooms`, so this check stops a bundle from being
        // patched twice.
        if (old.contains("__wvRooms")) return body;
        String now = old;
        // Relay bundle: the listing request is routed through `requestPage`, and the abort signal
        // falls back to `wvTimeout` when `AbortSignal.timeout` is not a function.
        if (path.contains("/relay-live-") && now.contains("function requestPage(params, offset)")
                && now.contains("function directoryPage(")) {
            now = adapt(now,
                    "id ? requestPage(params,offset) : listPage(params,offset)",
                    "requestPage(params,offset)",
                    "signal:AbortSignal.timeout(timeoutMs)",
                    "signal:typeof AbortSignal.timeout==='function'?AbortSignal.timeout(timeoutMs):wvTimeout(timeoutMs)");
            // The follow-up `replace` calls run only after the all-or-nothing step succeeded.
            // Unlike `adapt`, they silently do nothing if their text is absent. The second one
            // adds one retry after 360 ms when the request has no `id`, only one endpoint is
            // listed, the status is 502, 503 or 504, and there is no `Retry-After` header.
            if (now != old) {
                now = now.replace(
                        "const endpoints = liveEndpoints();",
                        "const endpoints = liveEndpoints();if(!params.has('id')&&window.__wvRooms&&window.__wvRooms.warm)window.__wvRooms.warm();")
                        .replace("if (!response.ok) { lastErr",
                                "if (!response.ok) { if(endpoints.length===1&&!params.has('id')&&[502,503,504].includes(response.status)&&!(response.headers&&response.headers.get('Retry-After'))){await new Promise(resolve=>setTimeout(resolve,360));endpoints.push(ep);} lastErr");
            }
            // Appends the `wvTimeout` helper that the patched `signal` expression refers to.
            if (now != old) now += "\nfunction wvTimeout(ms){const c=new AbortController();setTimeout(()=>c.abort(),ms);return c.signal}\n";
        } else if (path.contains("/liveRelay-") && now.contains("directoryPage as r")
                && now.contains("const a=(...o)=>")) {
            // Relay wrapper: calls without an `id` have their result passed to
            // `window.__wvRooms.screen`, and the lookup function is exposed on the helper.
            now = adapt(now,
                    "e()?r(...o).catch(()=>t(...o)):r(...o)",
                    "window.__wvRooms&&!(o[0]||{}).id?r(...o).then(window.__wvRooms.screen):r(...o)");
            if (now != old) now += "\n;window.__wvRooms&&(window.__wvRooms.lookup=r);\n";
        } else if (path.contains("/LiveView-") && now.contains("I as Ve")
                && now.contains("function S(){return F()&&!T.open}")
                && now.contains("function te(o)")) {
            // List view: turns off prefetch and filters the rows through the helper. It resumes
            // refresh on `visibilitychange` and tags each card with its room id. Cards whose image
            // has not loaded or been checked are blocked from clicks.
            now = adapt(now,
                    "kind:\"live\",prefetch:!0", "kind:\"live\",prefetch:!1",
                    "A=de.expiresAt", "A=de.offset===0?Date.now()+15000:A",
                    "w(S,o=>{o&&A&&Date.now()>=A&&(A=0,h.value={...O(\"live:\"+v.value)})})",
                    "w(S,wvResume);function wvResume(){if(!document.hidden&&S()&&A&&Date.now()>=A){A=0;h.value={...O('live:'+v.value)}}}document.addEventListener('visibilitychange',wvResume);_e(()=>document.removeEventListener('visibilitychange',wvResume))",
                    "b=$e(p,le,m,F)",
                    "wv=window.__wvRooms,wvRev=r(0),wvRows=Ve(()=>{wvRev.value;return wv?wv.filter(m.value):m.value}),b=$e(p,le,wvRows,F)",
                    "Ee(p,oe,{state:",
                    "if(wv){const dispose=wv.list(()=>{wvRev.value++},()=>S()&&z.value,()=>{if(!D.value&&!k.value&&V.value&&wvRows.value.length<12)j()});_e(dispose);w(wvRows,()=>wv.fill())}Ee(p,oe,{state:",
                    "count:m.value.length", "count:wvRows.value.length",
                    "\"data-feed-card\":\"\",class:\"lvcard\"",
                    "\"data-feed-card\":\"\",\"data-wv-room\":s.id,class:\"lvcard\"",
                    "style:$(se(s)),onClick:C=>te(s)",
                    "style:$(wv&&s.img&&!s.imgReady&&!s.wvChecked?{...se(s),pointerEvents:'none','--wv-info':'hidden'}:se(s)),onClick:C=>(!wv||!s.img||s.imgReady||s.wvChecked)&&te(s)",
                    "onLoad:C=>s.imgReady=!0,onError:H",
                    "onLoad:C=>s.imgReady=!0,onError:C=>wv?wv.failed(C.target,s.id,H,C,()=>{s.wvChecked=true;H(C)}):H(C)",
                    "function te(o){", "function te(o){if(wv&&wv.blocked(o.id))return;");
        } else if (path.contains("/LiveRoom-") && now.contains("function zt(n)")
                && now.contains("function Xe(){We()") && now.contains("function Me(){return h.value[S.value]")
                && now.contains("function Ft(n)") && now.contains("ut(")) {
            // Room view: reports denied playback and ended streams to the helper. It registers a
            // watcher that either closes the room (negative index) or scrolls to and opens room
            // `n`.
            now = adapt(now,
                    "if(!B(L))return;_e(K)", "if(!B(L))return;window.__wvRooms&&W&&window.__wvRooms.denied(W.id,K);_e(K)",
                    "if(!B(O))return;_e(E)", "if(!B(O))return;window.__wvRooms&&window.__wvRooms.denied(W.id,E);_e(E)",
                    "function Tn(){A&&", "function Tn(){if(A&&window.__wvRooms)window.__wvRooms.verify(Me().id);A&&",
                    "onEnded:o[5]||(o[5]=u=>{", "onEnded:o[5]||(o[5]=u=>{if(window.__wvRooms)window.__wvRooms.verify(Me().id);",
                    "Ae(()=>t.room,Ft,",
                    "const wv=window.__wvRooms;if(wv){const stop=wv.room(()=>d.value&&!E.value&&!s.open&&!g.value&&T.value?T.value.id:null,()=>h.value.map(x=>x.id),n=>{if(n<0){Xe();ut('直播已结束');return}it();xe(true);clearTimeout(De);if(m.value)m.value.scrollTop=m.value.clientHeight*n;zt(n);ut('直播已结束，已切换到下一间')});gt(stop)}Ae(()=>t.room,Ft,");
        } else return body;
        // Identity comparison works because `adapt` returns the same reference when it aborts. A
        // successful replacement always yields a new string.
        return now == old ? body : now.getBytes(StandardCharsets.UTF_8);
    }
}
