// Stand-in for the colour picker's swatch listener (ColorPickerSwatch.OnColorSelectedListener)
// under the short names the app uses: o is told the colour picked.
package n0.c.a.b;

public interface a {
    void o(int color);
}
