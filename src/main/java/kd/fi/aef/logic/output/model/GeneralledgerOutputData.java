package kd.fi.aef.logic.output.model;

/**
 * Output of a general-ledger run: the same description, flag, XML rows and upload item as a cash-journal report.
 */
public class GeneralledgerOutputData extends CasRptOutputData {
}
