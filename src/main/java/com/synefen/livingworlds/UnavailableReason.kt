package com.synefen.livingworlds

/** Why [MediaSelector] found no usable URL for an artwork. */
enum class UnavailableReason { NO_IMAGE_URL, NO_VIDEO_URL }
