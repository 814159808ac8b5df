package com.cyratix.superdem;

import java.util.Comparator;

/**
 * Same ordering as ProfileDistanceComparator, measured to the first point of each profile. Profiles
 * without points count as distance 0 and sort as nearest. With sortAscending false nearer profiles
 * come first; with true, farther ones do.
 */
class ProfileCenterDistanceComparator implements Comparator<IntWrapper>
{
    final ProfileCenterSortRunnable sortRunnable;

    ProfileCenterDistanceComparator(ProfileCenterSortRunnable sortRunnable)
    {
        this.sortRunnable = sortRunnable;
    }

    @Override
    public int compare(IntWrapper lhs, IntWrapper rhs)
    {
        double lhsDistance = 0.0;
        double rhsDistance = 0.0;

        if(sortRunnable.adapter.app.profileManager.profiles.get(lhs.value).points.size() != 0)
        {
            lhsDistance = sortRunnable.adapter.geoCalculator.distance(sortRunnable.originLat, sortRunnable.originLon,
                    sortRunnable.adapter.app.profileManager.profiles.get(lhs.value).points.get(0).first, sortRunnable.adapter.app.profileManager.profiles.get(lhs.value).points.get(0).second);
        }

        if(sortRunnable.adapter.app.profileManager.profiles.get(rhs.value).points.size() != 0)
        {
            rhsDistance = sortRunnable.adapter.geoCalculator.distance(sortRunnable.originLat, sortRunnable.originLon,
                    sortRunnable.adapter.app.profileManager.profiles.get(rhs.value).points.get(0).first, sortRunnable.adapter.app.profileManager.profiles.get(rhs.value).points.get(0).second);
        }

        if (lhsDistance == rhsDistance) return 0;

        if (sortRunnable.adapter.sortAscending)
        {
            return !(lhsDistance > rhsDistance) ? 1 : -1;
        }
        else
        {
            return !(lhsDistance < rhsDistance) ? 1 : -1;
        }
    }
}
