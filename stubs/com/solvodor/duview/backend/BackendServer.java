/*
 * Stand-in for the app's backend, which can't be had: one small HTTP server on 127.0.0.1 that serves the
 * endpoints the app calls from a small data set it ships, doing the real work (credentials, filtering,
 * paging, per-account state). Each area of the app adds its routes in routes().
 */
package com.solvodor.duview.backend;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class BackendServer {

    private final HttpServer server;
    /** The shipped data set (data.json), for the route handlers. */
    final DataSet data;

    /** Binds to 127.0.0.1; port 0 takes a free one. */
    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        data = new DataSet(getBaseUrl());
        routes();
    }

    /**
     * One line a route: its path (as AppConfig's settings file gives it) and its handler in this
     * package, usually a Route subclass. Paths match by prefix; an unknown path gets a 404 error
     * reply.
     */
    private void routes() throws IOException {
        route("/", new NotFound());
        route("/media/feed", new FeedHandler(data::getMedia));
        route("/channels/feed", new FeedHandler(data::getChannels));
        route("/content/feed", new FeedHandler(data::getContent));
        route("/categories/feed", new FeedHandler(data::getCategories));
        route("/programs/feed", new EpgHandler(data, false));
        route("/programs/nownext", new EpgHandler(data, true));
        route("/images", new ImageHandler(data));
        route("/beacon-cloud", new BeaconCloudHandler());
        route("/media/feed/categories", new FeedHandler(data::getCategories));
        route("/media/service", new FeedHandler(data::getMedia));
        route("/watchlist", new WatchlistHandler(data));
        route("/bookmarks", new BookmarkHandler(data));
        route("/gamification", new GamificationHandler(data));
        route("/filter", new FilterHandler(data));
        route("/account/subscriptions", new SubscriptionsHandler(data));
        ChannelListHandler channelLists = new ChannelListHandler(data);
        route("/favorites", channelLists);
        route("/record", channelLists);
        route("/parental", new ParentalHandler(data));
        route("/bookmarks", new BookmarkHandler(data));
        route("/streams", new StreamHandler(data));
        route("/playready/rightsmanager.asmx", new PlayReadyLicenseHandler());
        route("/reminders", new RemindersHandler(data));
        route("/countly/i", new CountlyHandler());
        AccountHandler accounts = new AccountHandler(data, AccountHandler.Service.SIGN_IN, null);
        route("/api/recommendations", accounts.withActions(new RecommendationHandler(data)));
        route("/auth/signout", new AccountHandler(data, AccountHandler.Service.SIGN_OUT, accounts));
        route("/devices/register", new AccountHandler(data, AccountHandler.Service.REGISTER_DEVICE, accounts));
        route("/devices/clear", new AccountHandler(data, AccountHandler.Service.CLEAR_DEVICES, accounts));
        route("/nickname", new AccountHandler(data, AccountHandler.Service.NICKNAME, accounts));
    }

    private static class NotFound extends Route {
        @Override
        void serve(Request request) throws Exception {
            request.error(404, "ObjectNotFoundException", "no service at " + request.exchange.getRequestURI().getPath());
        }
    }

    void route(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public BackendServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
