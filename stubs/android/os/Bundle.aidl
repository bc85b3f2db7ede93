// Declares the platform's android.os.Bundle as a parcelable, so that aidl accepts it in DCSServiceComponent.aidl.
package android.os;

parcelable Bundle;
