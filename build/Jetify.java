// Build helper run by build/aapt.sh: rewrites a pre-AndroidX AAR (android.support.* class
// references in its classes, layouts and manifest) to AndroidX with the jetifier processor.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.Set;

/**
 * Has no state; everything happens in one call to main.
 */
public class Jetify {
    /**
     * Takes the AAR to read as args[0] and the file to write as args[1]; with fewer than two
     * arguments the array access throws.
     */
    public static void main(String[] args) {
        // reversedMode, rewritingSupportLib, useFallbackIfTypeIsMissing, allowAmbiguousPackages,
        // stripSignatures, dataBindingVersion: the processor's defaults
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null);
        // One FileMapping pairs the input with its output, and Set.of wraps it as the single entry
        // the processor transforms.
        processor.transform2(Set.of(new FileMapping(new File(args[0]), new File(args[1]))), true, false);
    }
}
