/* Stand-in server actions (see StubServer): to be filled by its area. */
package stubserver;

class DoorActions {
	static void register(StubServer s) {
	}
}
