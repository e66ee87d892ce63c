// Stand-in page script (stubs/): reads the client routes that the app hands the page.
window.__clientRoutes = JSON.parse(window.__51HotCache ? window.__51HotCache.clientRoutes() : "{}");
