// Stand-in for the MultiME runtime's key interface: every canvas of the bundle implements it, and
// the runtime's key routers end in these methods.
package multime.misc;

public interface PublicKeys {
    void __keyPressed(int keyCode);

    void __keyReleased(int keyCode);

    void __keyRepeated(int keyCode);
}
