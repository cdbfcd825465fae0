// Shell de la página del juego. MainActivity lo inyecta y cambia __APP_VERSION__ por la versión.
window.__belroVelVersion = '__APP_VERSION__';

// Botón ATRÁS de Android: la página lo toma cancelando el evento «belrovel-back»
// (preventDefault); entonces responde 'handled' y la app no pregunta si salir.
window.__belroVelBack = function () {
    var event = new Event('belrovel-back', { cancelable: true });
    return window.dispatchEvent(event) ? 'none' : 'handled';
};
