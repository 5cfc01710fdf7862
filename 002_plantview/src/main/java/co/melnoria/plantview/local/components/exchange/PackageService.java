/*
 * Turns raw project data into a self-describing package and back. buildPackage writes three
 * length-prefixed sections: the project id, the ZenPower-processed checksum of the raw data, and
 * the processed data. extractPackage reads the sections in the same order, checks each length
 * against a bound, reverses the ZenPower steps and recomputes the checksum with IOService to
 * detect damage. Any import failure surfaces as ProjectPackageCorruptedException with a localized
 * message and leaves the details only in the log; export I/O failures become
 * ProjectExportException. ProjectPackage is the result object, and extractPackage fills its
 * private fields directly.
 */
package co.melnoria.plantview.local.components.exchange;

import co.melnoria.jzen.ZenPower;
import co.melnoria.plantview.local.components.exceptions.ProjectExportException;
import co.melnoria.plantview.local.components.exceptions.ProjectPackageCorruptedException;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.i18n.LocalMessages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PackageService {
    /**
     * Holds the extracted project id, the restored data and its recomputed checksum; only
     * PackageService assigns these fields.
     */
    public static class ProjectPackage {
        private String projectId;
        private byte[] buffer;
        private String checksum;

        public String getProjectId() {
            return projectId;
        }

        public byte[] getBuffer() {
            return buffer;
        }

        /**
         * Drops the data reference so the buffer can be collected once it has been consumed;
         * getBuffer returns null afterwards.
         */
        public void clean() {
            this.buffer = null;
        }

        public String getChecksum() {
            return checksum;
        }

        /**
         * Compares the recomputed checksum with the one stored in the package; extractPackage
         * always sets checksum before it calls this.
         */
        public boolean checksumMatch(String internalChecksum) {
            return checksum.equals(internalChecksum);
        }

        public boolean checksumMismatch(String internalChecksum) {
            return !checksumMatch(internalChecksum);
        }
    }

    protected static final Logger logger = LoggerFactory.getLogger(PackageService.class);

    @Autowired
    private IOService ioService;

    @Autowired
    private LocalMessages messages;

    /**
     * The checksum is taken over the raw data before ZenPower.goIn, so extractPackage must check
     * it only after reversing that step.
     */
    public byte[] buildPackage(String projectId, byte[] projectPackage) {
        String sha1Hex = ioService.projectChecksum(projectPackage);
        String sha1HexEnc = ZenPower.goIn(sha1Hex, "CHECKSUM_ENCODE_KEY");
        byte[] projectPackageEnc = ZenPower.goIn(projectPackage, "PACKAGE_ENCODE_KEY");

        // Layout: an int length and then the bytes of the project id, the same for the processed
        // checksum, then an int length and the processed data. extractPackage reads exactly this
        // order.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(bos)) {
            // project id
            dos.writeInt(projectId.length());
            dos.write(projectId.getBytes("UTF-8"));

            // sha1hex
            dos.writeInt(sha1HexEnc.length());
            dos.write(sha1HexEnc.getBytes("UTF-8"));

            dos.writeInt(projectPackageEnc.length);
            dos.write(projectPackageEnc);

            // Flushes before toByteArray so that every written byte has reached bos.
            dos.flush();
            dos.close();

            // Reuses the parameter to hold the finished package, which is what the method returns.
            projectPackage = bos.toByteArray();
        } catch (IOException x) {
            logger.error("Build package error: " + x.getMessage(), x);
            throw new ProjectExportException("Packaging I/O error", x);
        }

        return projectPackage;
    }

    /**
     * fileName is used only in the log messages below.
     */
    public ProjectPackage extractPackage(String partitionKey, String fileName, byte[] packageBuffer) {
        ProjectPackage projectToImport = new ProjectPackage();

        try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(packageBuffer))) {
            // project id
            int il = dis.readInt();
            // Rejects id lengths over 36 before allocating anything; a negative length fails at
            // the array allocation and the catch-all below maps it to corruption.
            if (il > 36) {
                logger.error("Extract package: > 36; file name=" + fileName);
                throw new ProjectPackageCorruptedException(messages.projectPackageCorrupted());
            }
            byte[] projectIdBuffer = new byte[il];
            dis.readFully(projectIdBuffer);
            projectToImport.projectId = new String(projectIdBuffer, "UTF-8");

            int sl = dis.readInt();
            // Applies the same guard to the checksum section, capped at 1000.
            if (sl > 1000) {
                logger.error("Extract package: > 1000; file name=" + fileName);
                throw new ProjectPackageCorruptedException(messages.projectPackageCorrupted());
            }
            byte[] bs = new byte[sl];
            dis.readFully(bs);
            // Reverses the ZenPower step that buildPackage applied, to recover the stored
            // checksum.
            String internalChecksum = ZenPower.goOut(new String(bs, "UTF-8"), "CHECKSUM_DECODE_KEY");

            int pbl = dis.readInt();
            // For a ByteArrayInputStream, available() is the number of bytes left, so a length
            // beyond the input (for example 500 with 200 left) is rejected before any large array
            // is allocated.
            if (pbl < 0 || pbl > dis.available()) {
                logger.error("Extract package: invalid package length " + pbl + "; file name=" + fileName);
                throw new ProjectPackageCorruptedException(messages.projectPackageCorrupted());
            }
            projectToImport.buffer = new byte[pbl];
            dis.readFully(projectToImport.buffer);
            // Replaces the bytes just read with the restored data and then checksums that,
            // mirroring buildPackage, which took its checksum before processing.
            projectToImport.buffer = ZenPower.goOut(projectToImport.buffer, "PACKAGE_DECODE_KEY");
            projectToImport.checksum = ioService.projectChecksum(projectToImport.buffer);

            if (projectToImport.checksumMismatch(internalChecksum)) {
                logger.error("Extract package: checksum mismatch (buffer=" + projectToImport.checksum + ", internal="
                        + internalChecksum + "); file name=" + fileName);
                throw new ProjectPackageCorruptedException(messages.projectPackageCorrupted());
            }
        } catch (ProjectPackageCorruptedException x) {
            // Rethrows corruption that has already been classified unchanged, so the catch-all
            // below neither logs it again nor wraps it.
            throw x;
        } catch (Throwable x) {
            // Anything else, such as an EOFException from a truncated file or a failure inside
            // ZenPower.goOut, is logged with its cause and reported as corruption; the thrown
            // exception carries only the localized message.
            logger.error("Extract package: " + x.getMessage() + "; file name=" + fileName, x);
            throw new ProjectPackageCorruptedException(messages.projectPackageCorrupted());
        }

        return projectToImport;
    }
}
