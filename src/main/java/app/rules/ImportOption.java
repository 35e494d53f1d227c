/*
 * Four plain constants with no fields or behaviour.
 */
package app.rules;

public enum ImportOption {

    resourcesUrl,
    incompletedImportedRule,
    incompletedImportedGraphicsForRule,
    supportPCLPeriodicity,
}
