/*
 * Hamcrest matcher that treats two ZipEntry objects as matching when their names are equal,
 * ignoring every other attribute. In failure messages it describes itself as "match ZipEntry".
 */
package test.quest.adk.util.support;

import java.util.zip.ZipEntry;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

class ZipEntryMatcher extends TypeSafeMatcher<ZipEntry>
{
    private final ZipEntry zipEntry;

    /**
     * @param expectedZipEntry entry whose name is expected
     */
    public ZipEntryMatcher(final ZipEntry expectedZipEntry)
    {
        this.zipEntry = expectedZipEntry;
    }

    /**
     * @see org.hamcrest.TypeSafeMatcher#matchesSafely(java.lang.Object)
     */
    @Override
    public boolean matchesSafely(ZipEntry actualZipEntry)
    {
        // TypeSafeMatcher rejects null and non-ZipEntry values before this runs, and the expected
        // entry's name must be non-null.
        return zipEntry.getName().equals(actualZipEntry.getName());
    }

    /**
     * @see org.hamcrest.SelfDescribing#describeTo(org.hamcrest.Description)
     */
    @Override
    public void describeTo(Description description)
    {
        description.appendText("match ZipEntry");
    }
}
