/*
 * Base visitor shared by the per-extension builders; it routes both full-build visits and delta
 * visits to one abstract build method. It also holds the shared marker logic. A CompileError is
 * first rewritten by extractError, which takes the real line number from a trailing "//N" in its
 * text. getError then flattens the multi-line compiler message into one line. Messages containing
 * "Note" become no marker. All other messages become an error-severity problem marker at the
 * extracted line.
 */
package ui.zenmefen.builders;

import zenmefen.util.javacompiler.CompileError;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;

import ui.zenmefen.core.ZenmefenPlugin;
import ui.zenmefen.errorhandling.ErrorHandler;

/*
 * This class is for the incremental builder;
 * it handles all file changes in the project;
 */

public abstract class ZenmefenBuildVisitor
    implements IResourceVisitor,
               IResourceDeltaVisitor
{

    public ZenmefenBuildVisitor() {
    }


    /**
     * Used for full builds; the boolean from build decides whether the children of the resource
     * are visited.
     */
    public boolean visit(IResource resource)
        throws CoreException
    {
        return build(resource);
    }


    public boolean visit(IResourceDelta delta)
        throws CoreException
    {
        // The delta's kind is not inspected, so added, changed and removed resources all go to
        // build alike.
        return build(delta.getResource());

    }


    protected abstract boolean build(IResource resource);


    /**
     * True when the file has a first byte; the stream read for it is closed again.
     */
    protected static boolean hasContents(IFile file)
        throws Exception
    {
        InputStream contents = file.getContents();
        try {
            return contents.read() != -1;
        } finally {
            contents.close();
        }
    }


    /**
     * Subtypes of the problem marker are deleted too; for a file, DEPTH_ONE covers just the file
     * since it has no members.
     */
    protected void removeProblemMarkers(IFile file) {
        try {
            file.deleteMarkers(IMarker.PROBLEM,
                               true,
                               IResource.DEPTH_ONE);
        } catch(CoreException e) {
            ErrorHandler.printException(e.toString());
        }
    }


    /**
     * The error is rewritten first, because extractError may change both the line number and the
     * text that getError later flattens.
     */
    protected void setMarker(
        IFile file,
        CompileError error
    ) {
        try {
            error = extractError(error);
            String errorstring = getError(error);

            // Any message containing "Note" anywhere is treated as informational and produces no
            // marker.
            if(errorstring.indexOf("Note") == -1) {
                IMarker marker = file.createMarker(IMarker.PROBLEM);
                marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                marker.setAttribute(IMarker.LINE_NUMBER, error.getLineNumber());
                marker.setAttribute(IMarker.MESSAGE, errorstring);
            }
        } catch(CoreException e) {
            ErrorHandler.printException(e.toString());
        }
    }


    /**
     * Splits the message into lines and joins them with single spaces. When the last line contains
     * '^', the last two lines (the echoed source line and the caret line) are dropped. For
     * example, "A:5: missing ;\n  x=1\n  ^" becomes "A:5: missing ;".
     */
    private String getError(CompileError error) {
        String result = "";
        String errorstring = error.getErrorString();
        BufferedReader reader =
            new BufferedReader(new StringReader(errorstring));
        Vector lines = new Vector();
        String errors[] = new String[1];
        boolean continuereading = true;

        try {
            while(continuereading) {
                String line = reader.readLine();
                if(line != null) {
                    lines.add(line);
                }
                else {
                    continuereading = false;
                }
            }

            errors = new String[lines.size()];
            for(int i = 0; i < lines.size(); i++) {
                errors[i] = (String)lines.elementAt(i);
            }
        } catch(Exception e) {
            ErrorHandler.printException(e.toString());
        }

        int length = errors.length;
        if(errors[length - 1].indexOf('^') != -1) {
            for(int i = 0; i < (length - 2); i++) {
                result += " " + errors[i];
            }
        }
        else {
            for(int i = 0; i < length; i++) {
                result += " " +  errors[i];
            }
        }

        // Every element was appended with a leading space, so at least the first character is
        // always stripped here.
        while(result.charAt(0) == ' ') {
            result = result.substring(1);
        }

        // Tabs and other whitespace left inside lines become plain spaces, so the marker message
        // stays on one line.
        char[] errorchar = result.toCharArray();
        for (int i = 0; i < errorchar.length; i++) {
            if (Character.isWhitespace(errorchar[i])) {
                errorchar[i] = ' ';
            }
        }

        return new String(errorchar);
    }


    private CompileError extractError(CompileError error) {
        String errorstring = error.getErrorString();
        int documentationindex = errorstring.lastIndexOf("//");

        if(documentationindex != -1) {
            int restindex = errorstring.indexOf(
                ZenmefenPlugin.NEWLINE,
                documentationindex
            );
            int reallinenumber =
                new Integer(
                    errorstring.substring(documentationindex + 2,
                                          restindex)
                ).intValue();

            // Joins the text before "//" and the text after the separator, skipping exactly one
            // character past restindex.
            String realerror = errorstring.substring(0, documentationindex) +
                ZenmefenPlugin.NEWLINE +
                errorstring.substring(restindex + 1);
            return new CompileError(error.getSourceName(),
                                    reallinenumber,
                                    realerror
            );
        }
        else {
            return error;
        }
    }
}
