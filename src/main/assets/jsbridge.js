// The page-side half of the prompt bridge. A page calls window.jsonRPC.invoke(method, params),
// which sends prompt(the bridge's dispatch URL + base64 of a JSON-RPC 2.0 request) and returns
// a promise; the app answers with window.jsonRPC.onMessage({jsonrpc, id, result}), which settles
// the promise of that id. Calls made before the app calls ready(), or while a prompt is still in
// hand (until invokeFinish()), wait in a queue. Evaluating the file again keeps the bridge there.
(function () {
    if (window.jsonRPC) {
        return;
    }
    var nextId = 1;
    var pending = {};
    var queue = [];
    var busy = false;

    function send() {
        if (!window.jsonRPC.isReady || busy || queue.length === 0) {
            return;
        }
        busy = true;
        var json = JSON.stringify(queue.shift());
        prompt('yixinjsbridge://dispatch/' + btoa(unescape(encodeURIComponent(json))));
    }

    window.jsonRPC = {
        isReady: false,
        invoke: function (method, params) {
            var request = {jsonrpc: '2.0', id: nextId++, method: method};
            if (params !== undefined) {
                request.params = params;
            }
            return new Promise(function (resolve, reject) {
                pending[request.id] = {resolve: resolve, reject: reject};
                queue.push(request);
                send();
            });
        },
        ready: function () {
            this.isReady = true;
            send();
        },
        invokeFinish: function () {
            busy = false;
            send();
        },
        onMessage: function (response) {
            var call = pending[response.id];
            if (!call) {
                return;
            }
            delete pending[response.id];
            if (response.error) {
                call.reject(response.error);
            } else {
                call.resolve(response.result);
            }
        }
    };
})();
