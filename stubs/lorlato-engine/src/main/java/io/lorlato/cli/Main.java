// Stand-in for the maker's analysis engine, which cannot be had: a plain engine that answers the plug-in's
// protocol by computing from its input.
package io.lorlato.cli;

import io.lorlato.api.protocol.JsonRpcConnection;
import io.lorlato.engine.Engine;

import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * {@code io.lorlato.cli.Main [--locale L] server --stdio}: the engine process. stdout carries JSON-RPC only,
 * so {@code System.out} is pointed at stderr before anything can print; diagnostics go to stderr, which the
 * plug-in logs.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        OutputStream protocol = new BufferedOutputStream(new FileOutputStream(FileDescriptor.out));
        System.setOut(System.err);
        String locale = "en";
        boolean server = false;
        boolean stdio = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--locale" -> locale = i + 1 < args.length ? args[++i] : locale;
                case "server" -> server = true;
                case "--stdio" -> stdio = true;
                default -> usage("unknown argument " + args[i]);
            }
        }
        if (!server || !stdio) {
            usage("only the stdio server is offered");
        }
        JsonRpcConnection rpc = new JsonRpcConnection(new FileInputStream(FileDescriptor.in), protocol);
        rpc.onError(t -> System.err.println("lorlato-engine: " + t));
        new Engine(rpc, locale).install();
        rpc.start();
        System.err.println("lorlato-engine " + Engine.VERSION + " (stand-in) serving on stdio, locale " + locale
                + ", home " + System.getProperty("smartreviewer.home", "-"));
        // The reader thread is a daemon; the process lives as long as the client keeps the connection open.
        while (!rpc.isClosed()) {
            Thread.sleep(200);
        }
        System.exit(0);
    }

    private static void usage(String why) {
        System.err.println("lorlato-engine: " + why + "\nusage: io.lorlato.cli.Main [--locale en|zh|ja] server --stdio");
        System.exit(64);
    }
}
