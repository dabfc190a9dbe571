/*
 * Does the reporting host's part, since the host is not in this project: creates a
 * BdSummaryDatasource, fills its instance inputs from system properties (interlib.url,
 * interlib.username, interlib.password), asks for its profile and prints each row that each() hands
 * on, in the profile's column order. The first argument is the fiscal year; none, or an empty one,
 * means year to date against the same span a year earlier.
 */
import norvelor.datasources.interlib.BdSummaryDatasource

def defaults = [url: "jdbc:mysql://localhost:3306/interlib", username: "interlib", password: "interlib"]
def bdSummary = new BdSummaryDatasource()
bdSummary.getInputs().instance.keySet().each { bdSummary.datasource[it] = System.getProperty("interlib." + it, defaults[it]) }

def table = bdSummary.profile().profile.main_report
def columns = table.columns*.column_name
println table.table_name
println columns.join("\t")

def fiscalYear = args ? args[0] : null
def builder = [params: [fiscalYear: fiscalYear ? fiscalYear as Integer : null]]
bdSummary.each(builder) { row -> println columns.collect { row[it] }.join("\t") }
