;; A Ring handler served by zeph.http.HttpServerMultiRing through zeph.ring.RingAdapter.
;; Usage: clojure.main examples/ring_example.clj PORT (see README.md)
(import '(zeph.http HttpServerMultiRing) '(zeph.ring RingAdapter))

(defn handler [request]
  {:status 200
   :headers {:content-type "text/plain"}
   :body ["Hello from Ring: " (name (:request-method request)) " " (:uri request)]})

(defn ring-handler
  "Adapts a Ring handler to the server's Function<HttpRequest, HttpResponse>."
  [handler]
  (reify java.util.function.Function
    (apply [_ request]
      (RingAdapter/buildResponse
        (try (handler (RingAdapter/buildRequestMap request))
             (catch Exception _ (RingAdapter/errorResponse)))))))

(.run (HttpServerMultiRing. "0.0.0.0" (Integer/parseInt (first *command-line-args*)) 2 256
                            (ring-handler handler)))
