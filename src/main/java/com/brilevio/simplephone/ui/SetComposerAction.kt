/*
 * Forwards each edit of the composer text to the view model's setComposer.
 */
package com.brilevio.simplephone.ui

internal class SetComposerAction(private val viewModel: TextViewModel) : (String) -> Unit {
    override fun invoke(text: String) = viewModel.setComposer(text)
}
