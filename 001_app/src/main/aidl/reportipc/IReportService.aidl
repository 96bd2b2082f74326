package reportipc;

// The server's "report" module: submits a report record, with a dispatch policy from 2.63.0 on.
interface IReportService {
    boolean submitContent(String key, String content);
    boolean submitWithPolicy(String key, String content, int policy);
}
