/*
 * Stand-in for the reporting host's datasource type, which is not part of this project: only the
 * members that BdSummaryDatasource implements and the host calls.
 */
package norvelor.plugins.table.core

interface Datasource {
    def getInputs()

    def profile()

    def each(builder, closure)
}
