/* Part of the platform's servers stand-in (see PlatformServer): registers every area's routes. */
package platform;

class Routes {
    static void registerAll(PlatformServer server) {
        CenterRoutes.register(server);
        AccountRoutes.register(server);
        PayRoutes.register(server);
        LoginRoutes.register(server);
        AntiRoutes.register(server);
    }
}
