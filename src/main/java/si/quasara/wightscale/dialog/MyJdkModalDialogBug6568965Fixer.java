/*
 * Removes a hidden JDialog from the private static modalDialogs collection of java.awt.Dialog
 * through reflection. A static initializer looks the field up and makes it accessible once. If
 * that lookup throws, the field stays null and cleanupAfterHide does nothing. Callers pass the
 * dialog once it has been hidden.
 */
package si.quasara.wightscale.dialog;

import java.awt.Dialog;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import javax.swing.JDialog;

import org.apache.log4j.Logger;

/**
 * Works around JDK bug 6568965.
 *
 * This fixer uses reflection to remove the dialog from Dialog.modalDialogs after the dialog is hidden.
 */
class MyJdkModalDialogBug6568965Fixer {
  private static Field modalDialogsFieldFromDialogClass;

  public static final Logger LOG = Logger.getLogger(MyJdkModalDialogBug6568965Fixer.class);

  static {
    try {
      modalDialogsFieldFromDialogClass = Dialog.class.getDeclaredField("modalDialogs");
      modalDialogsFieldFromDialogClass.setAccessible(true);
    } catch (Exception ex) {
      // Null marks the field as unavailable, and cleanupAfterHide checks for it before each use.
      modalDialogsFieldFromDialogClass = null;
    }
  }

  public static void cleanupAfterHide(JDialog dialog) {
    if (modalDialogsFieldFromDialogClass != null) {
      try {
        // The field is static, so get takes null in place of an instance.
        Object fieldValue = modalDialogsFieldFromDialogClass.get(null);
        if (fieldValue instanceof Vector) {
          Vector modalDialogs = (Vector) fieldValue;
          // Removing in a loop drops every copy of the dialog, because remove deletes only the
          // first match.
          while (modalDialogs.contains(dialog)) {
            modalDialogs.remove(dialog);
          }
        } else if (fieldValue instanceof List) {
          List modalDialogs = (List) fieldValue;
          while (modalDialogs.contains(dialog)) {
            modalDialogs.remove(dialog);
          }
        } else {
          // Any other type, including a null value, is only logged and left untouched.
          LOG.warn("Not cleaning up Dialog.modalDialogs, because it's "
              + (fieldValue == null ? null : fieldValue.getClass()) + ")");
        }
      } catch (Exception e) {
      }
    }
  }
}
