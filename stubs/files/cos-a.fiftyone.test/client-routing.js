window.__clientRoutes = JSON.parse(window.__51HotCache ? window.__51HotCache.clientRoutes() : "{}");
