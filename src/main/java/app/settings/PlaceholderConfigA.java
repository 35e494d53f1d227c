package app.settings;

import fiscal4.FiscalRecord;

/**
 * Implements FiscalRecord without declaring any members of its own.
 */
public class PlaceholderConfigA implements FiscalRecord
{
}
