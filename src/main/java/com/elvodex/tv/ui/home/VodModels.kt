package com.elvodex.tv.ui.home

/**
 * Returns fixed sample VOD rows.
 */
fun sampleVodRows(): List<VodRow> = listOf(
    VodRow(
        title = "Recently Added",
        items = listOf(
            VodItem(
                id = "recent-1",
                title = "Glass Horizon",
                year = "2024",
                category = "Sci-Fi",
                durationMinutes = 114,
                posterUrl = "https://image.tmdb.org/t/p/w500/2g5bS5mHgfqOZ9a6ZEMkrk0s8Q3.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/original/6Wdl9N6dL0Hi0T1qJLWSz6gCq3u.jpg",
                description = "A pilot crash-lands on a research station orbiting Earth.",
                type = VodType.MOVIE
            ),
            VodItem(
                id = "recent-2",
                title = "Neon Alley",
                year = "2023",
                category = "Thriller",
                durationMinutes = 98,
                posterUrl = "https://image.tmdb.org/t/p/w500/jXJxMcVoEuXzym3vFnjqDW4ifo6.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/original/8YFL5QQVPy3AgrEQxNYVSgiPEbe.jpg",
                description = "A courier gets trapped in a rain-soaked cyber city chase.",
                type = VodType.MOVIE
            ),
            VodItem(
                id = "recent-3",
                title = "Quiet Harbor",
                year = "2022",
                category = "Drama",
                durationMinutes = 126,
                posterUrl = "https://image.tmdb.org/t/p/w500/3VQjvRf5gfoSV18vuMqHkmNM2yR.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/original/rlRGB8zUhUblqFG0Khx1yDfBPHu.jpg",
                description = "A family returns to a coastal town to confront old secrets.",
                type = VodType.SERIES
            )
        )
    ),
    VodRow(
        title = "Continue Watching",
        items = listOf(
            VodItem(
                id = "cw-1",
                title = "Shadow Circuit",
                year = "2021",
                category = "Action",
                durationMinutes = 110,
                posterUrl = "https://image.tmdb.org/t/p/w500/aKuFiU82s5ISJpGZp7YkIr3kCUd.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/original/zGDlZkdqNx5j4mDqyx6sJUySIQw.jpg",
                description = "An ex-agent is forced back into a world of mercenary hackers.",
                type = VodType.SERIES
            ),
            VodItem(
                id = "cw-2",
                title = "Aurora Station",
                year = "2020",
                category = "Adventure",
                durationMinutes = 122,
                posterUrl = "https://image.tmdb.org/t/p/w500/qGQf2OHuY4G9bts9sDjz5HgU5WG.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/original/rYcJdG7a7W82dManIeZDV4SSQdl.jpg",
                description = "Explorers race to repair a dying deep-space observatory.",
                type = VodType.MOVIE
            )
        )
    ),
    VodRow(
        title = "Popular",
        items = listOf(
            VodItem(
                id = "pop-1",
                title = "Red Harbor",
                year = "2019",
                category = "Mystery",
                durationMinutes = 105,
                posterUrl = "https://image.tmdb.org/t/p/w500/2CAL2433ZeIihfX1Hb2139CX0pW.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/original/oj9pEWQq5higRzKWiE2zWZ98fT.jpg",
                description = "A detective investigates a disappearance in a fog-covered town.",
                type = VodType.MOVIE
            ),
            VodItem(
                id = "pop-2",
                title = "Chroma Drift",
                year = "2018",
                category = "Sci-Fi",
                durationMinutes = 101,
                posterUrl = "https://image.tmdb.org/t/p/w500/7WsyChQLEftFiDOVTGkv3hFpyyt.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/original/67IVuVByVdPqib1Cq0t3TeWY5Av.jpg",
                description = "Time fractures when a lab experiment goes sideways.",
                type = VodType.MOVIE
            ),
            VodItem(
                id = "pop-3",
                title = "Blue Ember",
                year = "2017",
                category = "Fantasy",
                durationMinutes = 118,
                posterUrl = "https://image.tmdb.org/t/p/w500/8QDQExnfNFOtabLDKqfDQuHDsIg.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/original/xqR4ABkFTFYe8NDJi3knwWX7zfn.jpg",
                description = "A reluctant mage seeks a mythical ember to save her realm.",
                type = VodType.MOVIE
            )
        )
    )
)
