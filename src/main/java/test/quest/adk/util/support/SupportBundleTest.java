/*
 * Builds a small directory tree on disk, runs SupportBundleImpl.addDir over it with a mocked
 * ZipOutputStream, and checks through jMock expectations which entries are opened. The files under
 * "Included" must each produce exactly one entry. The files under "Excluded" are named in the
 * addDir call and have no expectation, so an entry for them would be an unexpected call. before
 * creates the tree and after deletes it.
 */
package test.quest.adk.util.support;

import com.raldaro.adk.configuration.Environment;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.support.SupportBundleImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.hamcrest.Factory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class SupportBundleTest extends MockBaseClass
{
    private File rootDir;

    /**
     * @param zipEntry
     *            ZipEntry
     * @return matcher
     */
    @Factory
    public static ZipEntryMatcher zipEntry(final ZipEntry zipEntry)
    {
        return new ZipEntryMatcher(zipEntry);
    }

    /**
     * @throws FileNotFoundException
     */
    @Before
    public void before() throws FileNotFoundException
    {
        // The tree is rooted in the working directory under the name that the expected entry names
        // begin with.
        rootDir = new File(new File("."), "SupportBundleTest");
        rootDir.mkdirs();

        File excludedDir = new File(rootDir, "Excluded");
        excludedDir.mkdirs();
        // Each file's content is its own name, so no file is empty.
        FileUtils.writeFile(new File(excludedDir, "ex1"), "ex1");
        FileUtils.writeFile(new File(excludedDir, "ex2"), "ex2");

        File includedDir = new File(rootDir, "Included");
        includedDir.mkdirs();
        FileUtils.writeFile(new File(includedDir, "inc1"), "inc1");
        FileUtils.writeFile(new File(includedDir, "inc2"), "inc2");
    }

    @After
    public void after()
    {
        FileUtils.deleteDirectoryAndContents(rootDir);
    }

    /**
     * @throws Exception
     */
    @Test
    public void testSupportBundle() throws Exception
    {
        final OutputStream outputStream = mock(OutputStream.class);
        final Environment environment = mock(Environment.class);
        // outputStream and environment get no expectations, so any call on them would fail the
        // test.
        final ZipOutputStream zipOutputStream = mock(ZipOutputStream.class);

        checking(new EnhancedExpectations()
        {
            {
                // add included entries
                oneOf(zipOutputStream).putNextEntry(with(zipEntry(new ZipEntry("/SupportBundleTest" + File.separator + "Included" + File.separator + "inc1"))));
                // ZipEntryMatcher compares names only, so only the path text, built with the
                // platform separator, must agree.
                oneOf(zipOutputStream).putNextEntry(with(zipEntry(new ZipEntry("/SupportBundleTest" + File.separator + "Included" + File.separator + "inc2"))));

                // Allow other calls
                allowing(zipOutputStream).write(with(any(byte[].class)), with(any(Integer.class)), with(any(Integer.class)));
                // The data writes, flush and closeEntry may happen any number of times, so the
                // test checks which entries are opened and not their bytes.
                allowing(zipOutputStream).write(with(any(Integer.class)));
                allowing(zipOutputStream).flush();
                allowing(zipOutputStream).closeEntry();
            }
        });

        SupportBundleImpl supportBundle = new SupportBundleImpl(outputStream, environment);

        // The test accessor swaps in the mock zip stream, so addDir writes its entries into the
        // mock.
        supportBundle.getTestAccessor().setZipOutputStream(zipOutputStream);

        // The "Excluded" argument must keep ex1 and ex2 out of the zip.
        supportBundle.addDir(rootDir, true, "Excluded");
    }
}
