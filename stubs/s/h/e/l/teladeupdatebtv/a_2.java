// Stand-in for the app's decoder of its hidden strings, which is not part of this source:
// it decodes nothing and returns its argument unchanged.
package s.h.e.l.teladeupdatebtv;

public class a_2 {
    public static String d(String s) {
        return s;
    }
}
