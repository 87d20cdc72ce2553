/*
 * Life stage of an item: alive, dying after a tap, or dead.
 */
package JalleZo.svpmaikopunchlwp;

public enum State {

    ALIVE,
    DYING,
    DEAD;

}
