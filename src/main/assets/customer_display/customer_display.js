// Shared by local_customer_display_standard.html and _compact.html. The app calls
// window.setBridgeConfig(config), window.renderBridgeDisplay(payload) and
// window.renderBridgeIdle(sessionId) once the page has loaded.
(function () {
  var config = { idleImageUrl: "", secondaryLayoutMode: "standard", secondaryFontPx: 18 };
  var idleShown = true;

  function el(id) { return document.getElementById(id); }

  function money(value, currency) {
    var n = Number(value);
    return (isFinite(n) ? n : 0).toFixed(2) + (currency ? " " + currency : "");
  }

  function qty(value) {
    var n = Number(value);
    if (!isFinite(n)) { n = 0; }
    return Math.abs(n - Math.round(n)) < 0.000001 ? String(Math.round(n)) : n.toFixed(2);
  }

  function cell(tag, className, text) {
    var node = document.createElement(tag);
    node.className = className;
    node.textContent = text;
    return node;
  }

  function showIdle() {
    idleShown = true;
    el("cart").hidden = true;
    el("idle").hidden = false;
    var image = el("idle-image");
    image.hidden = !config.idleImageUrl;
    if (config.idleImageUrl) { image.src = config.idleImageUrl; } else { image.removeAttribute("src"); }
  }

  window.setBridgeConfig = function (next) {
    next = next || {};
    config.idleImageUrl = next.idleImageUrl || "";
    config.secondaryLayoutMode = next.secondaryLayoutMode || "standard";
    config.secondaryFontPx = Number(next.secondaryFontPx) >= 10 ? Number(next.secondaryFontPx) : 18;
    document.body.style.fontSize = config.secondaryFontPx + "px";
    if (idleShown) { showIdle(); }
  };

  window.renderBridgeDisplay = function (payload) {
    payload = payload || {};
    var state = String(payload.state || "cart").toLowerCase();
    if (state === "idle") { showIdle(); return; }
    idleShown = false;
    var currency = payload.currency || "";
    var items = el("items");
    items.textContent = "";
    (payload.items || []).forEach(function (item) {
      var row = document.createElement("div");
      row.className = "item";
      row.appendChild(cell("span", "name", item.name || "Item"));
      row.appendChild(cell("span", "qty", qty(item.qty) + " x " + money(item.price, "")));
      row.appendChild(cell("span", "amount", money(Number(item.qty) * Number(item.price), "")));
      items.appendChild(row);
    });
    el("total").textContent = money(payload.total, currency);
    var paying = state === "payment" || state === "done";
    el("paid-row").hidden = !paying;
    el("change-row").hidden = !paying;
    el("paid").textContent = money(payload.paid, currency);
    el("change").textContent = money(payload.change, currency);
    el("state").textContent = state === "done" ? "Thank you!" : (state === "payment" ? "Payment" : "");
    el("idle").hidden = true;
    el("cart").hidden = false;
  };

  window.renderBridgeIdle = function (sessionId) {
    showIdle();
  };

  document.addEventListener("DOMContentLoaded", showIdle);
})();
