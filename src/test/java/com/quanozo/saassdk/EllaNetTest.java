/*
 * Exercises the SDK's network calls, translate and requestOrder, against local HTTP servers that
 * the SDK reaches through setCustomDomainUrl. Each answer arrives as a string in the example
 * host's received list, which await polls for an exact match.
 */
package com.quanozo.saassdk;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import webservice.EllaWebService;

public class EllaNetTest extends SdkTestBase {

    @Test
    public void translateLooksTheWordUp() throws Exception {
        // Port 0 lets the system choose a free port. getUrl returns the address the SDK is pointed
        // at on the next line.
        EllaWebService service = EllaWebService.start(0);
        try {
            api.setCustomDomainUrl(service.getUrl());
            api.translate(activity, "sign", "apple", 0, host);
            // The expected line lists the word's details in the same order as WordDetails' fields,
            // separated by '|'.
            await("translate onSuccess apple|a|ˈæpl|ˈæpl|ˈæpəl|apple_uk.mp3|apple_us.mp3|apple_ch.mp3|n. 苹果|I eat an apple every day.");
            api.translate(activity, "sign", "WATER", 1, host);
            // "WATER" comes back as "water", so the lookup does not depend on the case of the
            // word.
            await("translate onSuccess water|w|ˈwɔːtə|ˈwɔːtə|ˈwɔːtər|water_uk.mp3|water_us.mp3|water_ch.mp3|n. 水|Drink some water.");
            api.translate(activity, "sign", "zebra", 0, host);
            // A word the service does not know ends in onError 1010 rather than a result with
            // empty fields.
            await("translate onError 1010 server err,data is null");
        } finally {
            service.stop();
        }
        // The list is cleared so the last await can only match the answer to the call made after
        // the service stopped.
        host.received.clear();
        api.setCustomDomainUrl(null);
        api.translate(activity, "sign", "apple", 0, host);
        await("translate onError 1010 server err,data is null");
    }

    @Test
    public void orderIsUnpaidAndADuplicateOrderSucceeds() throws Exception {
        EllaWebService service = EllaWebService.start(0);
        try {
            api.setCustomDomainUrl(service.getUrl());
            api.requestOrder(activity, "B1", "sign", host);
            // The bundled service reports every order as unpaid, and the SDK passes the service's
            // code and message on to onError.
            await("order onError B1 " + EllaWebService.UNPAID_CODE + " order not paid: this service takes no payment");
        } finally {
            service.stop();
        }

        // A second server on the loopback address answers /order with code 40001005. The SDK
        // reports that answer as onSuccess for the book.
        HttpServer duplicate = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        duplicate.createContext("/order", exchange -> {
            byte[] body = "{\"code\": \"40001005\", \"message\": \"order exists\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        duplicate.start();
        try {
            api.setCustomDomainUrl("http://127.0.0.1:" + duplicate.getAddress().getPort());
            api.requestOrder(activity, "B1", "sign", host);
            await("order onSuccess B1");
        } finally {
            duplicate.stop(0);
        }
    }
}
