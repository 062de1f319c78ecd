/*
 * Holds two int status codes, -1 and 1, named for force-killed and normal states.
 */
package tool;

public class AppStatusConstant {

    public final static int STATUS_FORCE_KILLED = -1;
    public final static int STATUS_NORMAL = 1;

}
