package serveripc;

// The old server's report service (com.dorsazo.report.ReportService): records as a JSON array.
interface IDorsazoService {
    void submitRecord(String key, String records, int flags);
}
