package cloud.eltalio.kanikaracakuranmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback, on the main thread, whether all of
 * them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    /**
     * Called on the main thread once every path has been tried.
     */
    public interface DeleteCallback
    {
        void onDeleted( boolean deleted );
    }

    private final DeleteCallback callback;

    public FileDeleteTask( DeleteCallback callback )
    {
        this.callback = callback;
    }

    // A path counts as deleted when no file is left there afterwards; an empty path never does.
    @Override
    protected Boolean doInBackground( String... paths )
    {
        boolean allDeleted = true;

        // No paths at all counts as success.
        if ( paths != null )
        {
            for ( String path : paths )
            {
                if ( path == null || path.length() == 0 )
                {
                    allDeleted = false;
                    continue;
                }

                File file = new File( path );
                // A failed delete still counts as deleted when the file was missing to begin with.
                if ( !file.delete() && file.exists() )
                    allDeleted = false;
            }
        }

        return allDeleted;
    }

    @Override
    protected void onPostExecute( Boolean deleted )
    {
        // With no callback the deletion goes unreported; a null result is reported as false.
        if ( callback != null )
            callback.onDeleted( deleted != null && deleted );
    }
}
