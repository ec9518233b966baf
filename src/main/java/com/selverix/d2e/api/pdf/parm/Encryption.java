/*
 * Plain holders for permission choices: a 40-bit set of four yes/no flags, and a 128-bit set of
 * two flags plus one choice each from ChangesAllowedEnum and PrintingEnum. Neither holder checks
 * its values or relates them to each other.
 */
package com.selverix.d2e.api.pdf.parm;

/**
 * The permission sets of 40-bit and 128-bit encryption, and the choices they take.
 */
public class Encryption {

	/**
	 * Each flag starts false, so a new 40-bit set allows none of change, notes, print or select
	 * until its setter is called.
	 */
	public static class Options40BitParm {
		private boolean m_allowChange;
		private boolean m_allowNotes;
		private boolean m_allowPrint;
		private boolean m_allowSelect;

		public boolean getAllowChange() {
			return m_allowChange;
		}

		public void setAllowChange(boolean allowChange) {
			m_allowChange = allowChange;
		}

		public boolean getAllowNotes() {
			return m_allowNotes;
		}

		public void setAllowNotes(boolean allowNotes) {
			m_allowNotes = allowNotes;
		}

		public boolean getAllowPrint() {
			return m_allowPrint;
		}

		public void setAllowPrint(boolean allowPrint) {
			m_allowPrint = allowPrint;
		}

		public boolean getAllowSelect() {
			return m_allowSelect;
		}

		public void setAllowSelect(boolean allowSelect) {
			m_allowSelect = allowSelect;
		}
	}

	/**
	 * The flags start false and both enum choices start null, so a reader of this set has to
	 * handle a null choice, because nothing here fills in a default.
	 */
	public static class Options128BitParm {
		private boolean m_allowAccessibility;
		private boolean m_allowSelect;
		private ChangesAllowedEnum m_changesAllowed;
		private PrintingEnum m_printing;

		public boolean getAllowAccessibility() {
			return m_allowAccessibility;
		}

		public void setAllowAccessibility(boolean allowAccessibility) {
			m_allowAccessibility = allowAccessibility;
		}

		public boolean getAllowSelect() {
			return m_allowSelect;
		}

		public void setAllowSelect(boolean allowSelect) {
			m_allowSelect = allowSelect;
		}

		public ChangesAllowedEnum getChangesAllowed() {
			return m_changesAllowed;
		}

		public void setChangesAllowed(ChangesAllowedEnum changesAllowed) {
			m_changesAllowed = changesAllowed;
		}

		public PrintingEnum getPrinting() {
			return m_printing;
		}

		public void setPrinting(PrintingEnum printing) {
			m_printing = printing;
		}
	}

	/** The changes a 128-bit document allows. */
	public enum ChangesAllowedEnum {
		NONE, COMMENTAUTHORING, FORMFIELDFILL, DOCUMENTASSEMBLY, ANYEXCEPTEXTRACTING
	}

	/** The printing a 128-bit document allows; NONE allows no printing. */
	public enum PrintingEnum {
		FULLYALLOWED, LOWRESOLUTION, NONE
	}
}
