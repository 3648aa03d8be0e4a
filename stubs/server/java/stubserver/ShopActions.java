/* Stand-in server actions (see StubServer): to be filled by its area. */
package stubserver;

class ShopActions {
	static void register(StubServer s) {
	}
}
