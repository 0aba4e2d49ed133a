/*
 * Fetches each URL argument in turn through one HttpClient that is closed at the end, and prints
 * the status line, headers and UTF-8 body, or only the error message.
 */
import java.nio.charset.StandardCharsets;

import zeph.client.HttpClient;
import zeph.client.HttpClientRequest;
import zeph.client.HttpClientResponse;

/**
 * Fetches each URL given with zeph.client.HttpClient and prints status, headers and body.
 * Usage: ClientExample [-k] URL... (-k accepts a self-signed certificate)
 */
public class ClientExample {
    public static void main(String[] args) throws Exception {
        // -k counts only as the first argument, so the loop then starts at index 1.
        boolean insecure = args.length > 0 && args[0].equals("-k");
        try (HttpClient client = new HttpClient()) {
            for (int i = insecure ? 1 : 0; i < args.length; i++) {
                // get() blocks until this response arrives, so URLs are fetched one at a time.
                HttpClientResponse response =
                        client.request(HttpClientRequest.get(args[i]).insecure(insecure).timeout(10000)).get();
                System.out.println("== " + args[i]);
                // A failed request still yields a response, with status 0, no body and the error
                // set.
                if (response.getError() != null) {
                    System.out.println("error: " + response.getError().getMessage());
                    continue;
                }
                System.out.println(response.getStatus() + " " + response.getStatusMessage());
                response.getHeaders().forEach((name, value) -> System.out.println(name + ": " + value));
                System.out.println();
                System.out.println(new String(response.getBody(), StandardCharsets.UTF_8));
            }
        }
    }
}
