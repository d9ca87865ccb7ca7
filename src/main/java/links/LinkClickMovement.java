package links;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * The movement method that opens tapped links.
 */
public class LinkClickMovement {

    public static MovementMethod getInstance() {
        return LinkMovementMethod.getInstance();
    }
}
