package unnamed;

/*******************************************************************************
* MessageDialog : the warning dialog of the star analysis and registration
* steps, the same modal message as ErrorDialog.
*******************************************************************************/
public class MessageDialog extends ErrorDialog {
}
