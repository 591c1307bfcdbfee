package standin;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own shadow of BasicTagTechnology fakes connect and close and never reaches the tag.
 * This empty shadow, named in robolectric.properties, lets the framework's code reach the stand-in.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class RealBasicTagTechnology {
}
