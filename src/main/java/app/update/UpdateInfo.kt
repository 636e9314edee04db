/*
 * Holds one update-check result: the newest version's code and name, whether the update is forced,
 * and an optional download URL, release notes, APK SHA-256 and signing-certificate SHA-256.
 * equals, hashCode and toString each use all seven fields in declaration order, as a data class
 * would.
 */
package app.update

class UpdateInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val forceUpdate: Boolean,
    val downloadUrl: String?,
    val releaseNotes: String?,
    val apkSha256: String?,
    val apkSigningCertSha256: String?
) {
    /**
     * Null fields print as "null", and the URL and both hashes are included in the text.
     */
    override fun toString(): String {
        return "UpdateInfo(" +
                "latestVersionCode=" + this.latestVersionCode + ", " +
                "latestVersionName=" + this.latestVersionName + ", " +
                "forceUpdate=" + this.forceUpdate + ", " +
                "downloadUrl=" + this.downloadUrl + ", " +
                "releaseNotes=" + this.releaseNotes + ", " +
                "apkSha256=" + this.apkSha256 + ", " +
                "apkSigningCertSha256=" + this.apkSigningCertSha256 + ")"
    }

    /**
     * The same instance is equal at once; otherwise any differing field gives false, and two nulls
     * count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other !is UpdateInfo) {
                return false
            }
            val other2 = other
            if (this.latestVersionCode != other2.latestVersionCode ||
                this.latestVersionName != other2.latestVersionName ||
                this.forceUpdate != other2.forceUpdate ||
                this.downloadUrl != other2.downloadUrl ||
                this.releaseNotes != other2.releaseNotes ||
                this.apkSha256 != other2.apkSha256 ||
                this.apkSigningCertSha256 != other2.apkSigningCertSha256
            ) {
                return false
            }
        }
        return true
    }

    /**
     * Folds the fields with multiplier 31 and null as 0, so objects that are equal hash alike;
     * e.g. code 5 starts at 5, then 5*31 plus the name's hash.
     */
    override fun hashCode(): Int {
        return ((((((this.latestVersionCode.hashCode() * 31 + this.latestVersionName.hashCode()) * 31 +
            this.forceUpdate.hashCode()) * 31 + (this.downloadUrl?.hashCode() ?: 0)) * 31 +
            (this.releaseNotes?.hashCode() ?: 0)) * 31 + (this.apkSha256?.hashCode()
            ?: 0)) * 31) + (this.apkSigningCertSha256?.hashCode() ?: 0)
    }
}
