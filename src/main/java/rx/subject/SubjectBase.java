/*
 * An abstract type that extends j_2 and implements l_2 and adds nothing.
 */
package rx.subject;

import se.j_2;
import se.l_2;

public abstract class SubjectBase extends j_2 implements l_2 {
}
