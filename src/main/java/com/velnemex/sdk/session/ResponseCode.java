/*
 * Maps the numeric codes that API calls return to named constants and back. Each constant stores
 * its integer in code, which getResponseCode reads. getResponseCodeByID scans values() in
 * declaration order, returns the first constant whose code matches, and falls back to Unknown when
 * none does.
 */
package com.velnemex.sdk.session;

/**
 * Defines the return codes that can come from API calls.
 */
public enum ResponseCode {

	/**
	 * Declaration order decides lookups when two constants share a number. HttpResponseError comes
	 * before NewUploadTokenRequired, so looking up 2000000 returns HttpResponseError. Unknown
	 * comes first of all, so looking up Integer.MAX_VALUE returns Unknown.
	 */
	Unknown(Integer.MAX_VALUE), OK(0), MissingRequiredParameter(100), InvalidParameter(101), UnsupportedOperation(160), ParameterOutOfAcceptedRange(50103), InvalidPayment(55001), CreditCardChargeFailed(55100), CreateAccountFailed(65001), CreateAccountContactFailed(65002), InvalidAppKey(65004), InvalidAccountType(65005), DuplicateUserNameUnderAppKey(65006), DuplicateAppName(65007), PageSizeExceedsLimit(65008), DeletedAccount(65009), InvalidStatus(65010), InvalidSecurityResponse(65011), InvalidUserNameOrPassword(65012), DuplicateMasterAccountUserName(65016), PageNumberExceeded(65017), InvalidContactParameter(65101), AppNameNotFound(65102), UserNameNotFoundUnderAppKey(65103), UserNameNotFound(65104), FolderNotFound(70001), FileNotFound(70002), PathNotFound(70003), AlreadyExists(70004), InvalidPath(70005), DownloadPathNotFound(70006), MetadataDoesNotExist(70007), FolderAlreadyExists(70008), PathTooLong(70009), FileFolderNameTooLong(70010), ItemAlreadyShared(70012), PathNotShared(70013), NullOrEmptyPath(70101), InvalidPathCharacter(70102), InvalidAbsolutePath(70103), InvalidRelativePath(70104), FileIntegrityError(70106), InvalidMetadata(70107), RangeNotSatisfiable(70108), PathTooShort(70109), FileOffline(70110), InvalidImageDimensions(70111), InvalidRotateFlipType(70112), InvalidSearchItem(70113), InvalidFileFolderNameCharacter(70114), TagNotFound(70115), InvalidImage(70116), InvalidDateRange(70117), InvalidSizeRange(70118), InvalidTagCharacter(70119), SideloadError(70120), InvalidUploadRequest(70121), UploadAborted(70122), InvalidImageFormat(70123), InvalidTranscodeOutput(70124), InvalidFileFormat(70125), TranscodeFailed(70126), InvalidStartTimeOffset(70127), VideoFrameExtractionFailed(70128), MD5DoesNotMatch(70129), InvalidMD5SearchTerm(70130), InvalidIngestRequest(70131), BadIngestionPhysicalPath(70132), IngestionThrottled(70133), TranscodingPresetNotFound(70134), InvalidFileAccess(70136), MD5ServiceUnavailable(70137), LogicalFileIDUpdate(70204), NoRouteToSdn(70205), LoginFailed(80001), AccessDenied(80003), InvalidMasterAccountID(80004), InvalidBillableAccountID(80005), SessionNotFound(80006), AccountExpired(80007), OutOfBytes(80015), OutOfBytesNonOwner(80016), InvalidIPAddress(80018), DownloadFileSizeLimitExceded(80019), UploadBandwidthLimitExceeded(80020), StorageLimitExceeded(80021), LimitAlreadyExceeded(80022), InvalidAccessToken(80023), InvalidSessionToken(80101), ExpiredAccessToken(80102), InvalidDownloadToken(80103), RestrictedIPAddress(80104), StorageNotAvailable(85001), ServerNotFound(85003), Configuration(90001), SSLRequired(90002), ServerError(100001), HttpResponseError(2000000), NewUploadTokenRequired(2000000);

	/**
	 * Only the constructor assigns this, so each constant keeps the number given in its
	 * declaration.
	 */
	private int code;

	ResponseCode(int code){
		this.code = code;
	}

	public int getResponseCode(){
		return code;
	}

	/**
	 * Linear search over every constant, so an unmatched id costs one full pass. For example, 42
	 * matches nothing and yields Unknown rather than null, so callers never need a null check.
	 */
	public static ResponseCode getResponseCodeByID(int responseCodeID)
	{
		ResponseCode[] responseCodes = ResponseCode.values();
		for(int idx = 0; idx < responseCodes.length; idx++)
		{
			// Returning on the first match is what makes earlier declarations win for duplicated
			// numbers.
			if (responseCodes[idx].getResponseCode() == responseCodeID)
			{
				return responseCodes[idx];
			}
		}
		return ResponseCode.Unknown;
	}
}
