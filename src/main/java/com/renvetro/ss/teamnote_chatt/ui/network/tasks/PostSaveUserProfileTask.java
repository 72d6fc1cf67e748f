/*
 * Saves the profile together with its photo from a SaveProfileRequest; it follows the same flow as
 * PostSaveUserProfileBeginTask but calls postUpdateUserProfileBirthday or postUpdateUserProfile
 * and appends the photo type and the getPhotoBinvalAsBase64 value to each call.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.request.SaveProfileRequest;
import com.renvetro.ss.teamnote_chatt.ui.response.ProfileResponse;

import io.reactivex.Observable;

public class PostSaveUserProfileTask extends BaseCallbackTask<ProfileResponse> {

    private SaveProfileRequest mRequest;
    /**
     * Selects the endpoint; the request's birthday is read and sent only when this is true.
     */
    private boolean mHasBirthday;

    public PostSaveUserProfileTask(Context context, SaveProfileRequest request, boolean hasBirthday) {
        super(context);
        this.mRequest = request;
        this.mHasBirthday = hasBirthday;
    }

    @Override
    protected Observable<ProfileResponse> processAction() {
        // Both branches pass "put" third and end with the photo type, then the
        // getPhotoBinvalAsBase64 value; with a birthday the call has thirteen arguments, the
        // birthday sitting between first name and grade, and without it twelve.
        if (mHasBirthday) {
            return AppService.getInstance().createService(getContext()).postUpdateUserProfileBirthday(mRequest.getUser(), mRequest.getPassword(), "put",
                    mRequest.getmVersion(), mRequest.getName(),
                    mRequest.getLastNameJP(),
                    mRequest.getLastName(),
                    mRequest.getFirstName(),
                    mRequest.getBirthday(),
                    mRequest.getGrade(),
                    mRequest.getGender(),
                    mRequest.getPhotoType(),
                    mRequest.getPhotoBinvalAsBase64());
        } else {
            return AppService.getInstance().createService(getContext()).postUpdateUserProfile(mRequest.getUser(), mRequest.getPassword(), "put",
                    mRequest.getmVersion(), mRequest.getName(),
                    mRequest.getLastNameJP(),
                    mRequest.getLastName(),
                    mRequest.getFirstName(),
                    mRequest.getGrade(),
                    mRequest.getGender(),
                    mRequest.getPhotoType(),
                    mRequest.getPhotoBinvalAsBase64());
        }
    }

}
