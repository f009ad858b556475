package io.seltatro.parser;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;

import org.apache.orc.Reader;

import software.amazon.awssdk.regions.Region;

/**
 * The ConnectionManager interface tracks S3 etc., uploads, and tracks the
 * locations of the warehouse.
 */
public interface ConnectionManager {
    // Uploads a local file to the given destination under uploadTarget().
    void upload(Path file, String destination, boolean replace);

    // Blocks until the pending uploads are done, or throws if they failed.
    void waitForUploads() throws IOException, InterruptedException;

    // Releases all resources
    void finishAndClose();

    // List the objects in the location, relative to the base of uploadTarget()
    List<String> listObjects(String prefix) throws IOException;

    // List the objects under the given prefix, using the given delimiter.
    List<String> listObjects(String bucketPrefix, String delimiter) throws IOException;

    // Opens a stream on the object at the given path.
    InputStream getInputStream(String s3Path) throws IOException;

    // Returns an orc reader for the given path.
    Reader getOrcReader(String path) throws IOException;

    boolean hasUploadTarget();

    String uploadTarget();

    void deleteObjectsWithPrefix(String prefix) throws IOException;

    // Uploads the given contents to the given path.
    void uploadContent(String path, String contents) throws InterruptedException, IOException;

    List<String> listSubdirs(String path) throws IOException;

    /*
     * Picks the connection manager from the scheme of the warehouse location:
     * local (null or file://), S3 (s3://) or Azure (azure://).
     */
    static ConnectionManager makeConnection(String warehouseLocation, Region s3Region,
            String roleArn, String externalId, String azureSas) {

        if ((warehouseLocation == null) || warehouseLocation.startsWith("file://")) {
            return new LocalConnectionManager(warehouseLocation);
        } else {
            if (warehouseLocation.startsWith("s3://")) {
                String extagentAccess = System.getenv("EXTAGENT_ACCESS");
                String extagentSecret = System.getenv("EXTAGENT_SECRET");
                // Role-based access needs both env vars and a role ARN; if any is missing, the
                // plain S3 manager is used.
                if (extagentAccess != null && extagentSecret != null && roleArn != null) {
                    return new AWSConnectionManager("Causal", extagentAccess, extagentSecret,
                            warehouseLocation, s3Region, externalId, roleArn);
                }
                return new AWSConnectionManager(warehouseLocation, s3Region);
            } else if (warehouseLocation.startsWith("azure://")) {
                return new AzureConnectionManager(warehouseLocation, azureSas);
            } else {
                // Any other scheme is rejected rather than defaulting to local storage.
                throw new IllegalArgumentException("Invalid warehouse location: " + warehouseLocation);
            }
        }
    }

    // invokes the lambda function etlUrlId with the object given as payload.
    default String invokeLamdaUrl(String etlUrlId, ObjectNode payload) throws Exception {
        // Managers that support lambda invocation override this; all others throw.
        throw new Exception("Lambda functions are not supported by this connection manager.");
    }

}
