/**
 * Colours of the stripes behind the level debrief, top to bottom.
 */
public class Palette {
    public static int[] bands = {0x102040, 0x183050, 0x204060, 0x284870, 0x305080, 0x385890, 0x4060a0};
}
