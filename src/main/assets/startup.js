document.documentElement.style.background = (window.__wv12options || {}).splash || "";
