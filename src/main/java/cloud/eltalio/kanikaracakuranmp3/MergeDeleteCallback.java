package cloud.eltalio.kanikaracakuranmp3;

// Note the unused callback. The cache will not be notified of this deletion and neither
// will the user. There is no reason for that, since the items already exist in the
// current cache.
final class MergeDeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    MergeDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleted(boolean deleted) {}
}
