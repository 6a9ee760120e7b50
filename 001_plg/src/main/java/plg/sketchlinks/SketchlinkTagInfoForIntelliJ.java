/*
 * Declares sketchlink as an inline javadoc tag accepted on any element, offering no completion
 * values and no references.
 */
package plg.sketchlinks;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.javadoc.JavadocTagInfo;
import com.intellij.psi.javadoc.PsiDocTagValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SketchlinkTagInfoForIntelliJ implements JavadocTagInfo {
	public String getName() {
		return "sketchlink";
	}

	public boolean isInline() {
		return true;
	}

	public boolean isValidInContext(final PsiElement element) {
		return true;
	}

	@NotNull
	public Object[] getPossibleValues(final PsiElement context, final PsiElement place, final String prefix) {
		return new Object[0];
	}

	@Nullable
	public String checkTagValue(@Nullable final PsiDocTagValue value) {
		// A missing value yields this error message; any present value is accepted.
		if (value == null) return "SketchlinkTagInfoForIntelliJ#checkTagValue: ID expected";
		return null;
	}

	@Nullable
	public PsiReference getReference(final PsiDocTagValue value) {
		return null;
	}
}
